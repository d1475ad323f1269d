// Stand-in for the publisher's platform and dictionary servers (login, cadastro, cards, book files,
// repository, messages, Dicionario), as the app's calls use them. State is kept in memory, seeded
// from the files in data/ (args[0]); https on 127.0.0.1:443 with the key store given by
// -Djavax.net.ssl.keyStore. Started by stubs/start.sh.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.SSLContext;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class PlatformServer {
    // Refusal codes are the indexes of their descriptions.
    static final int USUARIO = 1, EMAIL_CADASTRADO = 2, CERTIFICADO_DESCONHECIDO = 3,
            CERTIFICADO_DE_OUTRO = 4, NAO_VINCULADO = 5, PALAVRA = 6;
    static final String[] DESCRICAO = {"",
            "Usuário não encontrado ou senha incorreta.",
            "Este e-mail já está cadastrado.",
            "Certificado não encontrado.",
            "Este certificado já está vinculado a outro usuário.",
            "Este certificado não está vinculado ao seu usuário.",
            "Palavra não encontrada no dicionário."};
    static final String OK = "{\"result\":true}";
    static final String[] TAGS = {"titulo", "autor", "ano", "editora", "genero", "isbn", "volume", "sinopse", "colecao"};

    static class Card {
        String book, owner;
        boolean repository, delivered;
    }

    static Path data;
    static final Map<String, String[]> users = new HashMap<>(), books = new HashMap<>();
    static final Map<String, Card> cards = new LinkedHashMap<>();
    static final Map<String, String> words = new HashMap<>();
    static final Map<String, List<String>> messages = new HashMap<>();

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]);
        for (String[] u : read("users.txt")) users.put(u[0].toLowerCase(Locale.ROOT), u);
        for (String[] b : read("books.txt")) books.put(b[0], b);
        for (String[] w : read("dicionario.txt")) words.put(w[0].toLowerCase(Locale.ROOT), w[1]);
        for (String[] c : read("cards.txt")) {
            Card card = new Card();
            card.book = c[1];
            card.owner = c[2].isEmpty() ? null : c[2].toLowerCase(Locale.ROOT);
            card.repository = c[3].equals("R");
            cards.put(c[0], card);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/plataforma/", PlatformServer::handle);
        https.start();
        System.out.println("ready");
    }

    static List<String[]> read(String name) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(name))) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
        }
        return rows;
    }

    static synchronized void handle(HttpExchange ex) {
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Charset cs = type != null && type.contains("charset=")
                    ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8;
            Map<String, String> f = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) f.put(URLDecoder.decode(pair.substring(0, i), cs), URLDecoder.decode(pair.substring(i + 1), cs));
            }
            String path = ex.getRequestURI().getPath();
            String op = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            String email = f.getOrDefault("fuser", "").trim().toLowerCase(Locale.ROOT);
            System.out.println(op + " " + email + " " + f.getOrDefault("fcert", ""));
            String[] user = users.get(email);
            String code = f.getOrDefault("fcert", "").trim().toUpperCase(Locale.ROOT);
            Card card = cards.get(code);
            boolean bound = card != null && email.equals(card.owner) && !card.repository;
            String reply;
            if (op.equals("login")) {
                reply = user != null && user[1].equals(f.get("fpass")) ? OK : no(USUARIO);
            } else if (op.equals("cadastro")) {
                if (user != null) {
                    reply = no(EMAIL_CADASTRADO);
                } else {
                    users.put(email, new String[] {email, f.get("fpass"), f.get("fname"), f.get("fbirth")});
                    reply = OK;
                }
            } else if (op.equals("dicionario")) {
                String meaning = words.get(f.getOrDefault("fword", "").trim().toLowerCase(Locale.ROOT));
                reply = meaning == null ? no(PALAVRA) : "{\"result\":true,\"code\":0,\"meaning\":" + q(meaning) + "}";
            } else if (user == null) {
                reply = no(USUARIO);
            } else if (op.equals("vincularcertificado")) {
                if (card == null) {
                    reply = no(CERTIFICADO_DESCONHECIDO);
                } else if (card.owner != null && !card.owner.equals(email)) {
                    reply = no(CERTIFICADO_DE_OUTRO);
                } else {
                    card.owner = email;
                    card.repository = false;
                    reply = OK;
                }
            } else if (op.equals("titulos") || op.equals("titulosdisponiveis") || op.equals("quantidadetitulosdisponiveis")) {
                boolean repository = !op.equals("titulos");
                StringBuilder list = new StringBuilder();
                int count = 0;
                for (Map.Entry<String, Card> e : cards.entrySet()) {
                    Card c = e.getValue();
                    if (!email.equals(c.owner) || c.repository != repository) continue;
                    list.append(count++ > 0 ? "," : "");
                    list.append(!repository ? q(e.getKey()) : "{\"id\":" + q(c.book) + ",\"titulo\":" + q(books.get(c.book)[3])
                            + ",\"certificado\":" + q(e.getKey()) + ",\"capa\":" + q(cover(c.book)) + "}");
                }
                reply = "{\"result\":true,\"" + (repository ? "titulos" : "certifications") + "\":"
                        + (op.startsWith("q") ? count : "[" + list + "]") + "}";
            } else if (op.equals("desvincularcertificado")) {
                if (!bound) {
                    reply = no(card == null ? CERTIFICADO_DESCONHECIDO : NAO_VINCULADO);
                } else {
                    card.repository = true;
                    reply = "{\"result\":true,\"code\":0,\"description\":"
                            + q("Seu livro foi enviado para o repositório. Você poderá baixá-lo novamente no futuro.") + "}";
                }
            } else if (op.equals("mensagem")) {
                messages.computeIfAbsent(email, k -> new ArrayList<>()).add(f.getOrDefault("fmessage", ""));
                reply = OK;
            } else if (op.equals("baixar")) {
                if (!bound) {
                    reply = no(card == null ? CERTIFICADO_DESCONHECIDO : NAO_VINCULADO);
                } else if ("true".equals(f.get("ffinished"))) {
                    card.delivered = true;
                    reply = OK;
                } else {
                    byte[] zip = zip(books.get(card.book), f.get("fdevice"));
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + code + ".sped");
                    ex.sendResponseHeaders(200, zip.length);
                    ex.getResponseBody().write(zip);
                    ex.close();
                    return;
                }
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", op.equals("baixar") ? "text/json" : "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        }
        ex.close();
    }

    static String no(int code) {
        return "{\"result\":false,\"code\":" + code + ",\"description\":" + q(DESCRICAO[code]) + "}";
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    static String cover(String book) throws Exception {
        return "image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(data.resolve("books/" + book + ".png")));
    }

    // The book file: the PDF and its XML, encrypted with the device id when the book says so.
    static byte[] zip(String[] b, String device) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><livro id=\"" + b[0] + "\" expiracao=\"" + b[2] + "\">");
        for (int i = 0; i < TAGS.length; i++) {
            xml.append('<').append(TAGS[i]).append('>').append(b[3 + i].replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</").append(TAGS[i]).append('>');
        }
        xml.append("<capaminiatura>").append(cover(b[0])).append("</capaminiatura></livro>");
        Path tmp = Files.createTempFile("livro", ".zip");
        Files.delete(tmp);
        try {
            ZipFile zip = new ZipFile(tmp.toFile());
            add(zip, "livro.pdf", Files.newInputStream(data.resolve("books/" + b[0] + ".pdf")), b[1].equals("s") ? device : null);
            add(zip, "livro.xml", new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)), b[1].equals("s") ? device : null);
            return Files.readAllBytes(tmp);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    static void add(ZipFile zip, String name, InputStream in, String password) throws Exception {
        ZipParameters p = new ZipParameters();
        p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        p.setFileNameInZip(name);
        p.setSourceExternalStream(true);
        if (password != null) {
            p.setEncryptFiles(true);
            p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            p.setPassword(password);
        }
        try (in) {
            zip.addStream(in, p);
        }
    }
}
