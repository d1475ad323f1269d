/*
 * Lists the messages stored in mensagens.xml in the app's private files folder, and lets the user
 * wipe them. On view creation it clears pending notifications, gives the items list to a
 * LazyAdapter and loads the file. carregarMensagens and the clear button both change items in
 * place and then call notifyDataSetChanged on the adapter found on the list view. The activity
 * saved in onAttach supplies the files folder; the fragment lifecycle calls onAttach before
 * onCreateView.
 */
package com.tortevel.leitordigitalpdf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.tortevel.FCM.NotificationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MensagemFragment extends Fragment {

    private Activity activity;
    private View mView;
    /**
     * Created in onCreateView and handed to the adapter; after that it is only cleared and
     * refilled, never reassigned.
     */
    private ArrayList<HashMap<String, String>> items = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NotificationUtils.clearNotifications(activity.getApplicationContext());
        mView = inflater.inflate(R.layout.fragment_mensagem, container, false);

        items = new ArrayList<HashMap<String, String>>();

        Button btnLimpar = mView.findViewById(R.id.btn_limpar);
        btnLimpar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing rewrites mensagens.xml as an empty mensagens root rather than deleting
                // it, so later loads still parse a valid file. Nothing happens if the file does
                // not exist, and errors are only printed.
                try {
                    DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

                    File doc = new File(activity.getFilesDir(), "mensagens.xml");

                    if(doc.exists()) {
                        Document document = documentBuilder.newDocument();

                        Element mensagens = document.createElement("mensagens");
                        document.appendChild(mensagens);

                        TransformerFactory transformerFactory = TransformerFactory.newInstance();
                        Transformer transformer = transformerFactory.newTransformer();
                        DOMSource source = new DOMSource(document);
                        StreamResult result = new StreamResult(doc);
                        transformer.transform(source, result);

                        items.clear();

                        ListView lista = mView.findViewById(R.id.lstMensagens);
                        LazyAdapter adapter = (LazyAdapter) lista.getAdapter();
                        adapter.notifyDataSetChanged();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        ListView lstMensagens = mView.findViewById(R.id.lstMensagens);
        // The adapter wraps the list that carregarMensagens fills just below.
        lstMensagens.setAdapter(new LazyAdapter(activity, items));

        // Must run after setAdapter, because carregarMensagens looks the adapter up on the list
        // view to notify it.
        carregarMensagens();

        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * Rebuilds items from the file on every call; if there is no file, the list is only emptied
     * and the adapter is not notified.
     */
    public void carregarMensagens() {
        items.clear();

        try {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();

            File doc = new File(activity.getFilesDir(), "mensagens.xml");

            if(doc.exists()) {
                Document document = documentBuilder.parse(doc);

                String expression = "//mensagens/mensagem";
                XPath xPath = XPathFactory.newInstance().newXPath();

                // cria um NodeList dos elementos
                NodeList msgs = (NodeList) xPath.evaluate(expression, document, XPathConstants.NODESET);

                // Walks the nodes backwards so the last message in the file is shown first: with
                // A, B, C in file order, items becomes C, B, A.
                for(int i = msgs.getLength()-1; i >= 0; i--) {
                    Element mensagem = (Element) msgs.item(i);

                    // Each mensagem needs titulo and texto children; if either is missing, the
                    // exception jumps to the catch and ends the loop, skipping the adapter
                    // notification.
                    String title = mensagem.getElementsByTagName("titulo").item(0).getTextContent();
                    String text = mensagem.getElementsByTagName("texto").item(0).getTextContent();

                    HashMap<String, String> map = new HashMap<String, String>();

                    map.put("title", title);
                    map.put("text", text);

                    items.add(map);
                }

                ListView lista = mView.findViewById(R.id.lstMensagens);
                LazyAdapter adapter = (LazyAdapter) lista.getAdapter();
                adapter.notifyDataSetChanged();

                lista.invalidate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
