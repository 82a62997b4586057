// Stand-in of the platform: builds field trees from entity and form layout items.
package kd.bos.metadata.treebuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.form.FormMetadata;

/**
 * The root node is the first item; header fields sit under it (id = key), each entry is a
 * node (id = its key) holding its fields (id = entrykey.fieldkey).
 */
public class FormTreeBuilder {
    private final List<Map<String, Object>> items;
    private final Map<String, Object> root;
    private final Map<String, Map<String, Object>> byId;
    private final EntityFieldTreeBuildOption option;
    /** An item whose _Type_ ends with this is an entry. */
    private final String suffix;

    private FormTreeBuilder(List<Map<String, Object>> items, EntityFieldTreeBuildOption option, String suffix) {
        this.items = items;
        this.root = items.get(0);
        this.byId = index(items);
        this.option = option;
        this.suffix = suffix;
    }

    public static TreeNode buildEntityFieldsTree(List<Map<String, Object>> entityItems,
            EntityFieldTreeBuildOption option) {
        return build(entityItems, option, option.current, "Entity", null);
    }

    /**
     * Only form items with a FieldId give fields. With entity items those fields are placed
     * as in the entity; without, by the form items' own Key and ParentId.
     */
    public static TreeNode buildFormFieldTree(List<Map<String, Object>> formItems,
            List<Map<String, Object>> entityItems, FormFieldTreeBuildOption option) {
        List<Map<String, Object>> forms = formItems == null
                ? Collections.<Map<String, Object>>emptyList() : formItems;
        Set<String> keep = new HashSet<>();
        for (Map<String, Object> f : forms) {
            if (f.get("FieldId") != null && !option.invalid.contains(type(f))) {
                keep.add(str(f.get(entityItems == null ? "Id" : "FieldId")));
            }
        }
        if (entityItems == null) {
            return build(forms, option, option.current, "EntryAp", keep);
        }
        // A form item stands for the entry it is placed on (EntryId on it or a parent).
        String current = option.current;
        Map<String, Map<String, Object>> formById = index(forms);
        Map<String, Object> f = formById.get(current);
        for (int n = forms.size(); f != null && n > 0; n--) {
            if (f.get("EntryId") != null) {
                current = str(f.get("EntryId"));
                break;
            }
            f = formById.get(str(f.get("ParentId")));
        }
        return build(entityItems, option, current, "Entity", keep);
    }

    /** The items typed by _Type_. */
    public static FormMetadata deserialzeFormMetadata(List<Map<String, Object>> formItems) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("Items", formItems);
        return new FormMetadata(meta);
    }

    private static TreeNode build(List<Map<String, Object>> items, EntityFieldTreeBuildOption option,
            String current, String suffix, Set<String> keep) {
        if (items == null || items.isEmpty()) {
            return new TreeNode();
        }
        return new FormTreeBuilder(items, option, suffix).build(current, keep);
    }

    private TreeNode build(String current, Set<String> keep) {
        Map<String, Object> cur = null;
        for (Map<String, Object> m : items) {
            if (StringUtils.isNotBlank(current) && isEntity(m)
                    && (current.equals(m.get("Id")) || current.equals(m.get("Key")))) {
                cur = m;
            }
        }
        TreeNode top = new TreeNode("", str(root.get("Key")), name(root));
        Map<String, TreeNode> nodes = new HashMap<>();
        for (Map<String, Object> m : items) {
            if (isEntity(m) && !option.invalid.contains(type(m)) && included(m, cur)) {
                nodes.put(str(m.get("Id")), m == root ? top : new TreeNode("", str(m.get("Key")), name(m)));
            }
        }
        for (Map<String, Object> m : items) {
            Map<String, Object> owner = owner(m);
            if (m == root) {
                continue;
            } else if (isEntity(m)) {
                TreeNode node = nodes.get(str(m.get("Id")));
                TreeNode parent = null;
                for (Map<String, Object> a = owner; parent == null && a != root; a = owner(a)) {
                    parent = nodes.get(str(a.get("Id")));
                }
                if (node != null) {
                    (parent == null ? top : parent).addChild(node);
                }
            } else if ((keep == null || keep.contains(str(m.get("Id")))) && !option.invalid.contains(type(m))) {
                TreeNode parent = nodes.get(str(owner.get("Id")));
                String key = str(m.get("Key"));
                if (parent != null) {
                    parent.addChild(new TreeNode("", owner == root ? key : owner.get("Key") + "." + key, name(m)));
                }
            }
        }
        if (keep != null) {
            prune(top, nodes.values());
        }
        return top;
    }

    /** Only the root, or (with a current entry) that entry, its parents, its children. */
    private boolean included(Map<String, Object> m, Map<String, Object> cur) {
        if (option.onlyBillHead && m != root) {
            return false;
        }
        return cur == null || m == cur || option.includeParent && above(m, cur)
                || option.includeChild && above(cur, m);
    }

    private boolean above(Map<String, Object> a, Map<String, Object> b) {
        for (Map<String, Object> p = b; p != root; ) {
            p = owner(p);
            if (p == a) {
                return true;
            }
        }
        return false;
    }

    /** The nearest entity above the item (the root at the latest). */
    private Map<String, Object> owner(Map<String, Object> m) {
        Map<String, Object> p = m;
        for (int n = items.size(); n > 0; n--) {
            p = byId.get(str(p.get("ParentId")));
            if (p == null || isEntity(p)) {
                break;
            }
        }
        return p == null ? root : p;
    }

    private boolean isEntity(Map<String, Object> m) {
        return m == root || type(m).endsWith(suffix);
    }

    /** Drops entry nodes left without fields. */
    private static void prune(TreeNode node, Iterable<TreeNode> entries) {
        List<TreeNode> children = node.getChildren();
        if (children == null) {
            return;
        }
        for (TreeNode child : children) {
            prune(child, entries);
        }
        for (TreeNode entry : entries) {
            if (entry.getChildren() == null) {
                children.remove(entry);
            }
        }
        if (children.isEmpty()) {
            node.setChildren(null);
        }
    }

    private static Map<String, Map<String, Object>> index(List<Map<String, Object>> items) {
        Map<String, Map<String, Object>> byId = new HashMap<>();
        for (Map<String, Object> m : items) {
            byId.put(str(m.get("Id")), m);
        }
        return byId;
    }

    private static String type(Map<String, Object> m) {
        return String.valueOf(m.get("_Type_"));
    }

    private static String name(Map<String, Object> m) {
        Object name = m.get("Name");
        return name == null ? str(m.get("Key")) : name.toString();
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
