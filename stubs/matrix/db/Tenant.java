/*
 * Stand-in for the 3DSpace server (not the maker's code): the in-memory data of one tenant.
 */
package matrix.db;

import com.matrixone.apps.domain.util.MapList;
import com.matrixone.vplm.posmodel.VPLMSecurityContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The data of one tenant: business objects and connections, admin objects (persons, roles, groups,
 * products) and named caches. Tenants live as long as the server, which is this JVM.
 */
public class Tenant {
    private static final Map<String, Tenant> TENANTS = new LinkedHashMap<>();
    private static final Pattern ATTRIBUTE = Pattern.compile("attribute\\[(.+)\\](\\.value)?");
    private static final Pattern OWNERSHIP = Pattern.compile("ownership\\[(.*)\\|(.*)\\|(.*)\\]\\.(organization|project)");
    private static final Pattern FROM = Pattern.compile("from\\[(.+?)\\]\\.to\\.(.+)");
    private static final Pattern PROPERTY = Pattern.compile("property\\[(.+)\\]\\.value");
    private static final Pattern WHERE = Pattern.compile("\\s*(.+?)\\s*(==|~~)\\s*(.*?)\\s*");

    public final String name;
    public boolean active = true;
    /** Business objects and connections by id. */
    public final Map<String, Item> items = new LinkedHashMap<>();
    /** Admin objects by kind (person, role, group, product), then by name. */
    public final Map<String, Map<String, Admin>> admins = new HashMap<>();
    public final Map<String, Map<?, ?>> caches = new HashMap<>();
    private int lastId;

    private Tenant(String name) {
        this.name = name;
    }

    /** The tenant of that name, made empty on first use; "" is the default tenant. */
    public static Tenant named(String name) {
        return TENANTS.computeIfAbsent(name, Tenant::new);
    }

    /** Every tenant but the default one. */
    public static List<Tenant> all() {
        return TENANTS.values().stream().filter(t -> !t.name.isEmpty()).collect(Collectors.toList());
    }

    /** A business object or, with from and to set, a connection (its type is the relationship). */
    public static class Item {
        public final String id;
        public String type;
        public String name = "";
        public String revision = "";
        public String owner = "";
        public String current = "";
        public String organization = "";
        public String project = "";
        public String from;
        public String to;
        public final Map<String, String> attributes = new LinkedHashMap<>();
        /** Each one organization, project, comment. */
        public final List<String[]> ownerships = new ArrayList<>();

        Item(String id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    /** A person, role, group or product. */
    public static class Admin {
        public final String kind;
        public String name;
        public String fullName = "";
        /** False for a person who may not log in. */
        public boolean active = true;
        /** asaproject or asanorg for the roles that stand for a project or an organization. */
        public String as = "";
        public final Map<String, String> properties = new LinkedHashMap<>();
        /** A role's parents, a person's assigned roles. */
        public final List<String> roles = new ArrayList<>();
        /** A group's or product's persons, with their casual hours (0: a full licence). */
        public final Map<String, Integer> persons = new LinkedHashMap<>();

        Admin(String kind, String name) {
            this.kind = kind;
            this.name = name;
        }
    }

    public Map<String, Admin> admins(String kind) {
        return admins.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    public Admin admin(String kind, String name) {
        Admin admin = admins(kind).get(name);
        if (admin == null) {
            throw new IllegalArgumentException(kind + " '" + name + "' does not exist");
        }
        return admin;
    }

    public Admin addAdmin(String kind, String name) {
        if (admins(kind).containsKey(name)) {
            throw new IllegalArgumentException(kind + " '" + name + "' already exists");
        }
        Admin admin = new Admin(kind, name);
        admins(kind).put(name, admin);
        return admin;
    }

    /** Renames an admin object; a role is renamed where other roles and persons refer to it too. */
    public void rename(Admin admin, String newName) {
        admins(admin.kind).remove(admin.name);
        if (admin.kind.equals("role")) {
            for (Map<String, Admin> kind : admins.values()) {
                for (Admin other : kind.values()) {
                    other.roles.replaceAll(role -> role.equals(admin.name) ? newName : role);
                }
            }
        }
        admin.name = newName;
        admins(admin.kind).put(newName, admin);
    }

    /** A new object, owned by the session's user, with the organization and project of its role ctx::R.O.P. */
    public Item add(Context context, String type, String name, String revision) {
        Item item = new Item(String.valueOf(++lastId), type);
        item.name = name;
        item.revision = revision;
        item.owner = context.getUser();
        if (context.getRole().startsWith("ctx::")) {
            VPLMSecurityContext role = new VPLMSecurityContext(context.getRole());
            item.organization = role.getOrganizationName(context);
            item.project = role.getProjectName(context);
        }
        items.put(item.id, item);
        return item;
    }

    public Item connect(Context context, String relationship, Item from, Item to) {
        Item connection = add(context, relationship, "", "");
        connection.from = from.id;
        connection.to = to.id;
        return connection;
    }

    /** The object or connection of that id. */
    public Item item(String id) {
        Item item = items.get(id);
        if (item == null) {
            throw new IllegalArgumentException("business object '" + id + "' does not exist");
        }
        return item;
    }

    /** The object TYPE NAME REVISION, or null. */
    public Item find(String type, String name, String revision) {
        return items.values().stream().filter(o -> o.from == null && o.type.equals(type) && o.name.equals(name)
                && o.revision.equals(revision)).findFirst().orElse(null);
    }

    public Item object(String type, String name, String revision) {
        Item object = find(type, name, revision);
        if (object == null) {
            throw new IllegalArgumentException("business object '" + type + " " + name + " " + revision + "' does not exist");
        }
        return object;
    }

    /** The objects whose type, name and revision match the patterns and that meet the where clause. */
    public List<Item> query(String type, String name, String revision, String where) {
        return items.values().stream().filter(o -> o.from == null && like(type, o.type, false) && like(name, o.name, false)
                && like(revision, o.revision, false) && matches(where, s -> select(o, s))).collect(Collectors.toList());
    }

    /** The connections of the relationship between the two objects; a null end stands for any object. */
    public List<Item> connections(String relationship, Item from, Item to) {
        return items.values().stream().filter(c -> c.from != null && c.type.equals(relationship)
                && (from == null || c.from.equals(from.id)) && (to == null || c.to.equals(to.id))).collect(Collectors.toList());
    }

    /** Deletes an object with its connections, or a connection. */
    public void delete(Item item) {
        items.remove(item.id);
        items.values().removeIf(c -> item.id.equals(c.from) || item.id.equals(c.to));
    }

    /** The values of a select on an object or a connection. */
    public List<String> select(Item item, String select) {
        switch (select) {
        case "id":
            return List.of(item.id);
        case "type":
            return List.of(item.type);
        case "name":
            return List.of(item.name);
        case "revision":
            return List.of(item.revision);
        case "current":
            return List.of(item.current);
        case "owner":
            return List.of(item.owner);
        case "organization":
            return List.of(item.organization);
        case "project":
            return List.of(item.project);
        default:
        }
        Matcher m = ATTRIBUTE.matcher(select);
        if (m.matches()) {
            return List.of(item.attributes.getOrDefault(m.group(1), ""));
        }
        m = OWNERSHIP.matcher(select);
        if (m.matches()) {
            Matcher ownership = m;
            return item.ownerships.stream().filter(o -> like(ownership.group(1), o[0], false) && like(ownership.group(2), o[1], false)
                    && like(ownership.group(3), o[2], false)).map(o -> ownership.group(4).equals("organization") ? o[0] : o[1])
                    .collect(Collectors.toList());
        }
        m = FROM.matcher(select);
        if (m.matches()) {
            List<String> values = new ArrayList<>();
            for (Item connection : connections(m.group(1), item, null)) {
                values.addAll(select(item(connection.to), m.group(2)));
            }
            return values;
        }
        throw new IllegalArgumentException("unknown select '" + select + "'");
    }

    /** The values of a select on an admin object: name, parent, property[KEY].value. */
    public static List<String> selectAdmin(Admin admin, String select) {
        if (select.equals("name")) {
            return List.of(admin.name);
        }
        if (select.equals("parent")) {
            return admin.roles;
        }
        Matcher m = PROPERTY.matcher(select);
        if (m.matches()) {
            String value = admin.properties.get(m.group(1));
            return value == null ? List.of() : List.of(value);
        }
        throw new IllegalArgumentException("unknown select '" + select + "'");
    }

    /** A map of the selects' values (joined by commas) for each element. */
    public static <T> MapList maps(List<T> list, List<String> selects, BiFunction<T, String, List<String>> select) {
        MapList maps = new MapList();
        for (T element : list) {
            Map<String, Object> map = new HashMap<>();
            for (String s : selects) {
                map.put(s, String.join(",", select.apply(element, s)));
            }
            maps.add(map);
        }
        return maps;
    }

    /** Whether a where clause SELECT == 'VALUE' or SELECT ~~ "PATTERN" holds; an empty one always does. */
    public static boolean matches(String where, Function<String, List<String>> select) {
        if (where == null || where.isBlank()) {
            return true;
        }
        // Only one comparison is read here, unlike MQL, whose where clauses also join terms with
        // && and ||.
        Matcher m = WHERE.matcher(where);
        if (!m.matches()) {
            throw new IllegalArgumentException("unknown where clause '" + where + "'");
        }
        String value = m.group(3).replaceAll("^(['\"])(.*)\\1$", "$2");
        for (String actual : select.apply(m.group(1))) {
            if (m.group(2).equals("==") ? actual.equals(value) : like(value, actual, true)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the value matches the pattern, where * stands for any text; an empty pattern matches all. */
    public static boolean like(String pattern, String value, boolean ignoreCase) {
        if (pattern.isEmpty()) {
            return true;
        }
        String regex = Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
        return Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(value).matches();
    }
}
