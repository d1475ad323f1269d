package com.tortevel.FCM;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Receives a push ("title" and "message" in its data): keeps it in mensagens.xml, where
 * MensagemFragment reads it, shows the notification and tells the open screens.
 */
public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String message = data.get("message");

        guardarMensagem(title, message);

        new NotificationUtils(getApplicationContext()).showNotificationMessage(title, message);

        Intent pushNotification = new Intent("pushNotification");
        pushNotification.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
    }

    // Appends <mensagem><titulo/><texto/></mensagem> under the <mensagens> root.
    private void guardarMensagem(String title, String message) {
        try {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            File arquivo = new File(getFilesDir(), "mensagens.xml");

            Document document;
            if (arquivo.exists()) {
                document = documentBuilder.parse(arquivo);
            } else {
                document = documentBuilder.newDocument();
                document.appendChild(document.createElement("mensagens"));
            }

            Element mensagem = document.createElement("mensagem");
            Element titulo = document.createElement("titulo");
            titulo.setTextContent(title);
            Element texto = document.createElement("texto");
            texto.setTextContent(message);
            mensagem.appendChild(titulo);
            mensagem.appendChild(texto);
            document.getDocumentElement().appendChild(mensagem);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(document), new StreamResult(arquivo));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
