/*
 * Stand-in for the 3DSpace server (not the maker's code): runs the MQL commands that the JPOs send and
 * that a script needs to make and see its data, on the session's tenant.
 */
package com.matrixone.apps.domain.util;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.db.Tenant;
import matrix.db.Tenant.Admin;
import matrix.db.Tenant.Item;

/**
 * Splits an MQL command into words, with each $N replaced by the Nth argument. A Command then
 * reads those words from left to right and acts on the session's in-memory Tenant: it adds,
 * modifies, connects and deletes objects and admin entries, queries, counts, prints, expands and
 * lists them, sets the session user, and runs a JPO class. Only the command forms that run and its
 * helpers read are understood. Any other form fails with a FrameworkException that names the
 * command, unlike the 3DSpace server, which takes the full MQL grammar.
 */
public class MqlUtil {
    private static final Pattern ARGUMENT = Pattern.compile("\\$(\\d+)");
    private static final List<String> OPTIONS = List.of("where", "select", "dump", "recordsep", "tcl");
    private static final String ADMIN_KINDS = "person role group product";

    /**
     * Runs an MQL command; $1, $2, ... in it are the arguments, each one word.
     *
     * @return the command's output, empty when it has none
     * @throws FrameworkException naming the command when it fails
     */
    public static String mqlCommand(Context context, String command, String... args) throws FrameworkException {
        Command c = new Command(context, words(command, args));
        try {
            return c.run();
        } catch (FrameworkException e) {
            throw e;
        } catch (Exception e) {
            throw new FrameworkException(String.join(" ", c.words) + ": " + e.getMessage());
        }
    }

    /** The words of a command, split on blanks outside [...], "..." and '...' quote, with the arguments put in. */
    private static List<String> words(String command, String[] args) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (char ch : (command + " ").toCharArray()) {
            if (quote != 0 || word != null && word.lastIndexOf("[") > word.lastIndexOf("]")) {
                if (quote != 0 && ch == quote) {
                    quote = 0;
                } else {
                    word.append(ch);
                }
            } else if (Character.isWhitespace(ch)) {
                if (word != null) {
                    Matcher m = ARGUMENT.matcher(word);
                    words.add(m.replaceAll(r -> {
                        int n = Integer.parseInt(r.group(1));
                        return Matcher.quoteReplacement(n <= args.length ? args[n - 1] : r.group());
                    }));
                }
                word = null;
            } else {
                word = word == null ? new StringBuilder() : word;
                if (ch == '"' || ch == '\'') {
                    quote = ch;
                } else {
                    word.append(ch);
                }
            }
        }
        return words;
    }

    /** One command being read, word by word. */
    private static final class Command {
        final Context context;
        final Tenant tenant;
        final List<String> words;
        int at;
        String where;
        final List<String> selects = new ArrayList<>();
        String dump = " ";
        String recordsep = "\n";

        Command(Context context, List<String> words) {
            this.context = context;
            this.tenant = context.tenant();
            this.words = words;
        }

        boolean more() {
            return at < words.size();
        }

        String next() {
            if (!more()) {
                throw new IllegalArgumentException("a word is missing");
            }
            return words.get(at++);
        }

        boolean take(String word) {
            if (more() && words.get(at).equalsIgnoreCase(word)) {
                at++;
                return true;
            }
            return false;
        }

        /** The next word, which must be one of these (blank-separated). */
        String expect(String choices) {
            String word = next().toLowerCase();
            if (!(" " + choices + " ").contains(" " + word + " ")) {
                throw new IllegalArgumentException("unknown form at '" + word + "'");
            }
            return word;
        }

        /** The object named by its id or by TYPE NAME REVISION, or null when there is none. */
        Item find() {
            Item byId = more() ? tenant.items.get(words.get(at)) : null;
            if (byId != null) {
                at++;
                return byId;
            }
            return tenant.find(next(), next(), next());
        }

        Item object() {
            int from = at;
            Item object = find();
            if (object == null) {
                throw new IllegalArgumentException("business object '" + String.join(" ", words.subList(from, at)) + "' does not exist");
            }
            return object;
        }

        /** The words up to the next option word. */
        List<String> list() {
            List<String> list = new ArrayList<>();
            while (more() && !OPTIONS.contains(words.get(at).toLowerCase())) {
                list.add(next());
            }
            return list;
        }

        /** The options that end a command: where W, select S ..., dump D, recordsep R, tcl. */
        void options() {
            while (more()) {
                switch (expect("where select dump recordsep tcl")) {
                case "where":
                    where = String.join(" ", list());
                    break;
                case "select":
                    take("relationship");
                    selects.addAll(list());
                    break;
                case "dump":
                    dump = next();
                    break;
                case "recordsep":
                    recordsep = next();
                    break;
                // The tcl option is accepted, but it changes no output here, and list tenant
                // answers in braces whether it is given or not; in MQL, tcl gives Tcl-list output.
                default:
                }
            }
        }

        /** The record of an object: the leading values, then the values of the selects, joined by the dump. */
        String record(List<String> values, Item item) {
            List<String> record = new ArrayList<>(values);
            for (String select : selects) {
                record.addAll(tenant.select(item, select));
            }
            return String.join(dump, record);
        }

        String run() throws Exception {
            switch (expect("add modify delete connect temp evaluate print expand list set execute")) {
            case "add":
                return add();
            case "modify":
                return modify();
            case "delete":
                if (expect("bus businessobject connection").equals("connection")) {
                    tenant.delete(connection(next()));
                } else {
                    tenant.delete(object());
                }
                return "";
            case "connect":
                expect("bus businessobject");
                Item from = object();
                expect("to");
                Item to = object();
                expect("relationship");
                clauses(tenant.connect(context, next(), from, to));
                return "";
            case "temp":
                expect("query");
                return query(false);
            case "evaluate":
                expect("expression");
                String expression = next();
                // Only the expression count true is accepted in this stub, whereas MQL evaluate
                // expression takes any expression over the query's objects.
                if (!expression.equals("count true")) {
                    throw new IllegalArgumentException("unknown expression '" + expression + "'");
                }
                expect("on");
                expect("temp");
                expect("query");
                return query(true);
            case "print":
                return print();
            case "expand":
                return expand();
            case "list":
                return list(expect("tenant " + ADMIN_KINDS));
            case "set":
                expect("context");
                expect("user");
                context.setUser(next());
                context.resetRole(take("role") ? next() : "");
                context.connect();
                return "";
            default:
                expect("program");
                return execute();
            }
        }

        String add() {
            String kind = expect("bus businessobject tenant " + ADMIN_KINDS);
            if (kind.startsWith("bus")) {
                String type = next(), name = next(), revision = next();
                if (tenant.find(type, name, revision) != null) {
                    throw new IllegalArgumentException("business object '" + type + " " + name + " " + revision + "' already exists");
                }
                clauses(tenant.add(context, type, name, revision));
            } else if (kind.equals("tenant")) {
                Tenant added = Tenant.named(next());
                added.active = !(take("active") && next().equalsIgnoreCase("FALSE"));
            } else {
                adminClauses(tenant.addAdmin(kind, next()));
            }
            return "";
        }

        String modify() {
            String kind = expect("bus businessobject connection " + ADMIN_KINDS);
            if (kind.startsWith("bus")) {
                clauses(object());
            } else if (kind.equals("connection")) {
                clauses(connection(next()));
            } else {
                adminClauses(tenant.admin(kind, next()));
            }
            return "";
        }

        Item connection(String id) {
            Item connection = tenant.item(id);
            if (connection.from == null) {
                throw new IllegalArgumentException("connection '" + id + "' does not exist");
            }
            return connection;
        }

        /** The clauses of add bus, modify bus, connect and modify connection. */
        void clauses(Item item) {
            while (more()) {
                String word = next();
                switch (word) {
                case "name":
                    item.name = next();
                    break;
                case "organization":
                    item.organization = next();
                    break;
                case "project":
                    item.project = next();
                    break;
                case "current":
                    item.current = next();
                    break;
                case "owner":
                    item.owner = next();
                    break;
                // Vault and policy are read and dropped in this stub, whereas on the 3DSpace
                // server these clauses set the object's vault and policy.
                case "vault":
                case "policy":
                    next();
                    break;
                case "add":
                case "remove":
                    expect("ownership");
                    String organizations = next(), projects = next();
                    expect("for");
                    String comment = next();
                    for (String organization : organizations.split("\\|")) {
                        for (String project : projects.split("\\|")) {
                            item.ownerships.removeIf(o -> o[0].equals(organization) && o[1].equals(project) && o[2].equals(comment));
                            if (word.equals("add")) {
                                item.ownerships.add(new String[] { organization, project, comment });
                            }
                        }
                    }
                    break;
                default:
                    item.attributes.put(word, next());
                }
            }
        }

        /** The clauses of add and modify person, role, group and product. */
        void adminClauses(Admin admin) {
            while (more()) {
                String word = next();
                switch (word) {
                case "name":
                    tenant.rename(admin, next());
                    break;
                case "fullname":
                    admin.fullName = next();
                    break;
                case "inactive":
                    admin.active = false;
                    break;
                case "asaproject":
                case "asanorg":
                    admin.as = word;
                    break;
                case "property":
                    String key = next();
                    expect("value");
                    admin.properties.put(key, next());
                    break;
                case "parent":
                    admin.roles.clear();
                    for (String parent : String.join(" ", words.subList(at, words.size())).split(",")) {
                        if (!parent.isBlank()) {
                            admin.roles.add(parent.trim());
                        }
                    }
                    at = words.size();
                    break;
                case "add":
                    int hours = take("casualhour") ? Integer.parseInt(next()) : 0;
                    expect("person");
                    admin.persons.put(next(), hours);
                    break;
                case "remove":
                    expect("person");
                    admin.persons.remove(next());
                    break;
                default:
                    throw new IllegalArgumentException("unknown clause '" + word + "'");
                }
            }
        }

        /** temp query bus T N R [options]: one record an object, or their count. */
        String query(boolean count) {
            expect("bus businessobject");
            String type = next(), name = next(), revision = next();
            options();
            List<Item> found = tenant.query(type, name, revision, where);
            if (count) {
                return String.valueOf(found.size());
            }
            return found.stream().map(o -> record(List.of(o.type, o.name, o.revision), o)).collect(Collectors.joining(recordsep));
        }

        String print() {
            String kind = expect("bus businessobject connection " + ADMIN_KINDS);
            if (kind.equals("connection")) {
                expect("bus businessobject");
                Item from = find();
                expect("to");
                Item to = find();
                expect("relationship");
                String relationship = next();
                options();
                List<Item> found = from == null || to == null ? List.of() : tenant.connections(relationship, from, to);
                return found.isEmpty() ? "" : record(List.of(), found.get(0));
            }
            if (kind.startsWith("bus")) {
                Item object = object();
                options();
                return selects.isEmpty() ? describe(object) : record(List.of(), object);
            }
            Admin admin = tenant.admin(kind, next());
            options();
            if (!selects.isEmpty()) {
                return selects.stream().flatMap(s -> Tenant.selectAdmin(admin, s).stream()).collect(Collectors.joining(dump));
            }
            StringBuilder text = new StringBuilder(kind + " " + admin.name);
            text.append(admin.fullName.isEmpty() ? "" : "\n  fullname " + admin.fullName);
            text.append(admin.as.isEmpty() ? "" : "\n  " + admin.as);
            admin.roles.forEach(r -> text.append(kind.equals("person") ? "\n  assignment " : "\n  parent ").append(r));
            admin.properties.forEach((k, v) -> text.append("\n  property ").append(k).append(" value ").append(v));
            admin.persons.forEach((p, h) -> text.append("\n  person ").append(p).append(h == 0 ? "" : " casualhour " + h));
            return text.toString();
        }

        /** Every field of an object and its connections, one a line. */
        String describe(Item object) {
            StringBuilder text = new StringBuilder("business object " + object.type + " " + object.name + " " + object.revision);
            text.append("\n  id ").append(object.id).append("\n  owner ").append(object.owner).append("\n  current ").append(object.current)
                    .append("\n  organization ").append(object.organization).append("\n  project ").append(object.project);
            object.attributes.forEach((k, v) -> text.append("\n  attribute[").append(k).append("] ").append(v));
            object.ownerships.forEach(o -> text.append("\n  ownership ").append(String.join("|", o)));
            for (Item c : tenant.items.values()) {
                if (object.id.equals(c.from) || object.id.equals(c.to)) {
                    boolean from = object.id.equals(c.from);
                    Item other = tenant.item(from ? c.to : c.from);
                    text.append(from ? "\n  from[" : "\n  to[").append(c.type).append("] ").append(other.type).append(" ")
                            .append(other.name).append(" ").append(other.revision).append(" (connection ").append(c.id).append(")");
                }
            }
            return text.toString();
        }

        /** expand bus OBJ to|from relationship REL type T recurse to 1 [select relationship S ...] [dump D]. */
        String expand() {
            expect("bus businessobject");
            Item object = object();
            String direction = expect("to from");
            expect("relationship");
            String relationship = next();
            expect("type");
            String type = next();
            // The recursion depth is read and ignored, so only direct connections are listed, each
            // at level 1. MQL expand goes as many levels as recurse to asks.
            expect("recurse");
            expect("to");
            next();
            options();
            List<String> lines = new ArrayList<>();
            for (Item c : tenant.connections(relationship, direction.equals("from") ? object : null, direction.equals("to") ? object : null)) {
                Item other = tenant.item(direction.equals("to") ? c.from : c.to);
                if (Tenant.like(type, other.type, false)) {
                    lines.add(record(List.of("1", relationship, direction, other.type, other.name, other.revision), c));
                }
            }
            return String.join("\n", lines);
        }

        /** list tenant PATTERN select name active tcl; list person|role|group|product PATTERN [where W]. */
        String list(String kind) {
            String pattern = next();
            options();
            if (kind.equals("tenant")) {
                return Tenant.all().stream().filter(t -> Tenant.like(pattern, t.name, false)).map(t -> selects.stream()
                        .map(s -> "{" + s + " {" + (s.equals("active") ? (t.active ? "TRUE" : "FALSE") : t.name) + "}}")
                        .collect(Collectors.joining(" "))).collect(Collectors.joining("\n"));
            }
            return tenant.admins(kind).values().stream().filter(a -> Tenant.like(pattern, a.name, false)
                    && Tenant.matches(where, s -> Tenant.selectAdmin(a, s))).map(a -> a.name).collect(Collectors.joining("\n"));
        }

        /** execute program NAME [-method M] [ARG ...]: NAME_mxJPO's M (mxMain by default), its result as text. */
        String execute() throws Exception {
            String name = next();
            String method = take("-method") ? next() : "mxMain";
            String[] args = words.subList(at, words.size()).toArray(new String[0]);
            Class<?> program = Class.forName(name + "_mxJPO");
            Object jpo = program.getConstructor(Context.class, String[].class).newInstance(context, args);
            try {
                return String.valueOf(program.getMethod(method, Context.class, String[].class).invoke(jpo, context, args));
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof FrameworkException ? (FrameworkException) e.getCause() : new FrameworkException(e.getCause());
            }
        }
    }
}
