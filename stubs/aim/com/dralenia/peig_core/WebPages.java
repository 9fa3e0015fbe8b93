/*
 * Stand-in for the web that the app's built-in browser opens: the workspace catalog, a workspace's
 * pages and a few plain pages. It is not a real web site; the sign-in stand-in (AimServer) serves
 * these pages on the loopback beside its own. README, "Browser", says how to use them.
 *
 *   GET /dralenia-catalog/workspace/find?name=N  the catalog (WebGuiAndroid.getCatalogAddress points
 *                          here): a JSON list of the workspaces whose name starts with N, each with
 *                          the address of its join page
 *   GET /W/dralenia-join   workspace W's join page, with a sign-in link to W: the sign-in hands the
 *                          phone W's browser-control sets (WORKSPACE, with W's proofing page)
 *   GET /W/proof           W's proofing page: it approves the members that W keeps, and its sign-in
 *                          link then hands them PROOFING and W's services as providers too, each with
 *                          its login page's script, and the member's login for each service
 *   GET /W/mypeig/peigsPage, /W/mypeig/backupPage  W as its members' home server (W's sign-in names
 *                          it so): the PEIGs that hold an identity of W, and what W keeps for recovery
 *   GET /page/N            a plain page N: a link, a sign-in link to service N, a file to download,
 *                          a file input and a login form
 *   GET /file/N            a file to download
 */
package com.dralenia.peig_core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebPages {

    /** The workspaces that the catalog lists, each with its services. */
    static final Map<String, List<String>> WORKSPACES = new LinkedHashMap<>();

    static {
        WORKSPACES.put("acme", Arrays.asList("shop", "mail"));
    }

    private final AimServer aim;

    WebPages(AimServer aim) {
        this.aim = aim;
    }

    /** The body of the page at path, or null when there is none. */
    String answer(String path, Map<String, String> query) throws Exception {
        String[] parts = path.substring(1).split("/");
        String a = aim.getAddress();
        if (path.equals("/dralenia-catalog/workspace/find")) {
            StringBuilder found = new StringBuilder();
            String name = String.valueOf(query.get("name")).trim().toLowerCase();
            for (String workspace : WORKSPACES.keySet()) {
                if (!name.isEmpty() && workspace.startsWith(name)) {
                    found.append(found.length() == 0 ? "" : ",").append("{\"name\":\"").append(workspace)
                            .append("\",\"url\":\"").append(a).append('/').append(workspace).append("/dralenia-join\"}");
                }
            }
            return "[" + found + "]";
        }
        if (parts.length == 2 && WORKSPACES.containsKey(parts[0]) && parts[1].equals("dralenia-join")) {
            return page("Join " + parts[0], "<a id=\"sign-in\" href=\"" + aim.link(parts[0], null) + "\">Join " + parts[0] + "</a>");
        }
        if (parts.length == 2 && WORKSPACES.containsKey(parts[0]) && parts[1].equals("proof")) {
            return page(parts[0] + " members", "<p id=\"approved\">approved members: " + aim.approve(parts[0]) + "</p>"
                    + "<a id=\"sign-in\" href=\"" + aim.link(parts[0], null) + "\">Continue</a>");
        }
        if (parts.length == 3 && WORKSPACES.containsKey(parts[0]) && parts[1].equals("mypeig")) {
            // the home server's pages for its members (MYPEIG, BACKUP)
            List<String> peigs = aim.peigs(parts[0]);
            return parts[2].equals("backupPage") ? page(parts[0] + " backup", "<p id=\"backup\">identities kept for recovery: " + peigs.size() + "</p>")
                    : page(parts[0] + " devices", "<ul id=\"peigs\"><li>" + String.join("</li><li>", peigs) + "</li></ul>");
        }
        if (parts.length == 2 && parts[0].equals("page")) {
            String name = parts[1];
            return page(name, "<a id=\"next\" href=\"" + a + "/page/" + name + "-next\">next</a>"
                    + "<a id=\"sign-in\" href=\"" + aim.link(name, null) + "\">Sign in</a>"
                    + "<a id=\"download\" href=\"" + a + "/file/" + name + ".txt\">download</a>"
                    + "<input id=\"upload\" type=\"file\">"
                    + "<form id=\"login\" action=\"" + a + "/page/" + name + "\"><input name=\"login\">"
                    + "<input name=\"password\" type=\"password\"></form>");
        }
        if (parts.length == 2 && parts[0].equals("file")) {
            return "file " + parts[1] + "\n";
        }
        return null;
    }

    /** The content type of the page at path. */
    String type(String path) {
        return path.startsWith("/dralenia-catalog/") ? "application/json; charset=utf-8"
                : path.startsWith("/file/") ? "text/plain; charset=utf-8" : "text/html; charset=utf-8";
    }

    /**
     * The browser-control sets that a sign-in at service hands the phone (id, value, address): a
     * workspace's WORKSPACE set, and once its proofing has approved the member, PROOFING and its
     * services, each with its icon (a square of its own colour); none for a service that is no workspace.
     */
    List<String[]> browserControl(String service, boolean approved) throws Exception {
        List<String[]> sets = new ArrayList<>();
        List<String> services = WORKSPACES.get(service);
        if (services == null) {
            return sets;
        }
        String a = aim.getAddress();
        sets.add(new String[] {"WORKSPACE", "{type=\"WORKSPACE\",url=\"" + a + "/" + service + "/proof\"}", a + "/" + service + "/proof"});
        if (approved) {
            sets.add(new String[] {"PROOFING", "{type=\"PROOFING\"}", a + "/" + service});
            for (String name : services) {
                // its login form is filled with the member's login for it (the browser variable named as the service)
                String login = "{type=\"LOGIN\",url=\"" + a + "/page/" + name + ".*\",script=\"var f=document.forms.login;"
                        + "f.login.value='{login}';f.password.value='{password}';f.submit();\"}";
                String icon = java.util.Base64.getEncoder().encodeToString(AimServer.picture(services.indexOf(name)));
                sets.add(new String[] {name, "{type=\"BROWSER\",displayName=\"" + name + "\",url=\"" + a + "/page/" + name
                        + "\",icon=\"" + icon + "\",methods={list=[" + login + "]}}", a + "/page/" + name});
            }
        }
        return sets;
    }

    /**
     * The member's login at a workspace's service (the browser variable's value): a login and a
     * password that the service derives from the member's identity; null for a set that is no service.
     */
    String login(String service, byte[] uid) throws Exception {
        if (!WORKSPACES.values().stream().anyMatch(services -> services.contains(service))) {
            return null;
        }
        java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        sha.update(service.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String secret = String.format("%064x", new java.math.BigInteger(1, sha.digest(uid)));
        return "{list=[{name=\"login\",value=\"member-" + secret.substring(0, 8) + "\"},{name=\"password\",value=\""
                + secret.substring(8, 24) + "\"}]}";
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }
}
