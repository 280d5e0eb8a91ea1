// Stand-in for the forum and newsletter servers the app talks to: a small HTTP server on this
// machine, with its state seeded from stubs/server/forum-seed.txt. Start it by hand with
//   java stubs/server/forumserver/ForumServer.java [port]
// from the project's root (port 8089 unless given).
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForumServer {

    public static final int PAGE_SIZE = 20;
    public static final int MAX_LOGIN_ATTEMPTS = 3;

    static class User {
        String email, password, id, name;
    }

    static class Forum {
        String slug, title;
        List<String[]> folders = new ArrayList<>(); // id, name, display name
    }

    static class Message {
        int id;
        String forum, creator, date, title, content, repliedTo;
        List<Message> replies = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final Map<Integer, Message> topics = new LinkedHashMap<>();
    private final Map<String, Integer> failedLogins = new HashMap<>();
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    public ForumServer(int port, File seed) throws IOException {
        for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            if (f[0].equals("user")) {
                User u = new User();
                u.email = f[1];
                u.password = f[2];
                u.id = f[3];
                u.name = f[4];
                usersByEmail.put(u.email, u);
            } else if (f[0].equals("forum")) {
                Forum forum = new Forum();
                forum.slug = f[1];
                forum.title = f[2];
                for (int i = 3; i < f.length; i++) {
                    forum.folders.add(f[i].split(":"));
                }
                forums.put(forum.slug, forum);
            } else if (f[0].equals("topic")) {
                addTopic(f[1], f[2], f[3], f[4], f[5]);
            } else if (f[0].equals("reply")) {
                Message topic = topics.get(Integer.parseInt(f[1]));
                addReply(topic, f[2], f[3], f[4], f[5]);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests reached a path starting with the given prefix. */
    public int hits(String pathPrefix) {
        int n = 0;
        for (String path : hits) {
            if (path.startsWith(pathPrefix)) {
                n++;
            }
        }
        return n;
    }

    private Message addTopic(String forum, String creator, String date, String title, String content) {
        Message topic = new Message();
        topic.id = nextId++;
        topic.forum = forum;
        topic.creator = creator;
        topic.date = date;
        topic.title = title;
        topic.content = content;
        topics.put(topic.id, topic);
        return topic;
    }

    private void addReply(Message topic, String creator, String date, String content, String repliedTo) {
        Message reply = new Message();
        reply.id = nextId++;
        reply.creator = creator;
        reply.date = date;
        reply.content = content;
        reply.repliedTo = repliedTo;
        topic.replies.add(reply);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private User userById(String id) {
        for (User u : usersByEmail.values()) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.add(path);
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        if (exchange.getRequestMethod().equals("POST")) {
            params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String[] p = path.split("/");
        int status = 200;
        String body;
        if (path.equals("/forums")) {
            body = forumsFeed(base);
        } else if (p.length == 4 && p[1].equals("forums") && p[3].equals("posts") && forums.containsKey(p[2])) {
            body = exchange.getRequestMethod().equals("POST") ? newTopic(p[2], params)
                    : topicsFeed(base, forums.get(p[2]), params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1);
        } else if (p.length >= 5 && p[1].equals("forums") && p[3].equals("posts") && thread(p[2], p[4]) != null) {
            Message topic = thread(p[2], p[4]);
            body = p.length == 6 && p[5].equals("responses") ? newReply(topic, params) : threadFeed(topic);
        } else if (path.equals("/login")) {
            String email = params.getOrDefault("email", "");
            User user = usersByEmail.get(email);
            if (failedLogins.getOrDefault(email, 0) >= MAX_LOGIN_ATTEMPTS) {
                status = 500;
                body = "Max login attempts reached for " + email;
            } else if (user != null && user.password.equals(params.get("password"))
                    && !params.getOrDefault("productId", "").isEmpty()) {
                failedLogins.remove(email);
                body = user.id;
            } else {
                failedLogins.merge(email, 1, Integer::sum);
                body = "0";
            }
        } else if (path.equals("/newsletter")) {
            String email = params.getOrDefault("email", "");
            int at = email.indexOf('@');
            if (at > 0 && email.indexOf('.', at) > at + 1) {
                body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string>0</string>";
            } else {
                body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string>2</string>";
            }
        } else if (p.length > 1 && p[1].equals("forums")) {
            status = 404;
            body = "Not found";
        } else {
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Message thread(String forum, String id) {
        try {
            Message topic = topics.get(Integer.parseInt(id));
            return topic != null && topic.forum.equals(forum) ? topic : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String newTopic(String forum, Map<String, String> params) {
        String creator = params.get("forums_topic[creator]");
        String folder = params.get("forums_topic[category_id]");
        String title = params.getOrDefault("forums_topic[title]", "");
        String content = params.getOrDefault("forums_topic[content]", "");
        boolean knownFolder = false;
        for (String[] f : forums.get(forum).folders) {
            knownFolder |= f[0].equals(folder);
        }
        if (userById(creator) == null || !knownFolder || title.isEmpty() || content.isEmpty()) {
            return "{\"success\":\"false\"}";
        }
        addTopic(forum, creator, now(), title, content);
        return "{\"success\":\"true\"}";
    }

    private String newReply(Message topic, Map<String, String> params) {
        String creator = params.get("forums_response[creator]");
        String parent = params.getOrDefault("forums_response[parent_id]", "");
        String content = params.getOrDefault("forums_response[content]", "");
        String repliedTo = params.getOrDefault("forums_response[replied_to]", "");
        boolean knownParent = parent.equals(String.valueOf(topic.id));
        for (Message reply : topic.replies) {
            knownParent |= parent.equals(String.valueOf(reply.id));
        }
        if (userById(creator) == null || !knownParent || content.isEmpty() || repliedTo.isEmpty()) {
            return "{\"success\":\"false\"}";
        }
        addReply(topic, creator, now(), content, repliedTo);
        return "{\"success\":\"true\"}";
    }

    private String forumsFeed(String base) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss><channel><title>Forums</title>\n");
        for (Forum forum : forums.values()) {
            xml.append("<item>").append(element("title", forum.title))
                    .append(element("link", base + "/forums/" + forum.slug + "/posts")).append("</item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private String topicsFeed(String base, Forum forum, int page) {
        List<Message> list = new ArrayList<>();
        for (Message topic : topics.values()) {
            if (topic.forum.equals(forum.slug)) {
                list.add(topic);
            }
        }
        list.sort((a, b) -> a.date.equals(b.date) ? b.id - a.id : b.date.compareTo(a.date));
        StringBuilder ids = new StringBuilder(), names = new StringBuilder(), displayNames = new StringBuilder();
        for (String[] f : forum.folders) {
            String sep = ids.length() > 0 ? "," : "";
            ids.append(sep).append(f[0]);
            names.append(sep).append(f[1]);
            displayNames.append(sep).append(f[2]);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss><channel>")
                .append(element("title", forum.title)).append(element("folderids", ids.toString()))
                .append(element("foldernames", names.toString())).append(element("folderdisplaynames", displayNames.toString()))
                .append('\n');
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < list.size() && i < page * PAGE_SIZE; i++) {
            Message topic = list.get(i);
            xml.append("<item>").append(element("title", topic.title))
                    .append(element("link", base + "/forums/" + forum.slug + "/posts/" + topic.id))
                    .append(element("pubDate", topic.date)).append(element("author", userById(topic.creator).name))
                    .append("</item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private String threadFeed(Message topic) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss><channel>")
                .append(element("title", topic.title)).append('\n');
        List<Message> messages = new ArrayList<>();
        messages.add(topic);
        messages.addAll(topic.replies);
        for (Message message : messages) {
            xml.append("<item>").append(element("author", userById(message.creator).name))
                    .append(element("creator", message.creator)).append(element("guid", String.valueOf(message.id)))
                    .append(element("pubDate", message.date)).append(element("description", message.content))
                    .append("</item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new ForumServer(port, new File("stubs/server/forum-seed.txt")).start();
        System.out.println("Forum server stand-in on http://localhost:" + port);
    }
}
