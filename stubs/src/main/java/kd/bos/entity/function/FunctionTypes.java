// Stand-in of the platform: the set of function types, from t_meta_functiontype or XML.
package kd.bos.entity.function;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FunctionTypes {
    private static final String[] ATTRS = {"Id", "Name", "Category", "SettingFormId"};
    private final List<FunctionType> functionTypes = new ArrayList<>();

    /** Loads the platform's function types. */
    public static FunctionTypes get() {
        String sql = "select fid, fname, fcategory, fsettingformid from t_meta_functiontype order by fid";
        return DB.query(DBRoute.meta, sql, new Object[0], rs -> {
            FunctionTypes types = new FunctionTypes();
            while (rs.next()) {
                types.functionTypes.add(new FunctionType(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
            }
            return types;
        });
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    /** The type of this id (ignoring case), or null. */
    public FunctionType getFunctionType(String id) {
        for (FunctionType type : functionTypes) {
            if (type.getId() != null && type.getId().equalsIgnoreCase(id)) {
                return type;
            }
        }
        return null;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder sb = new StringBuilder("<FunctionTypes>");
        for (FunctionType t : types.functionTypes) {
            String[] values = {t.getId(), t.getName().getLocaleValue(), t.getCategory(), t.getSettingFormId()};
            sb.append("<FunctionType");
            for (int i = 0; i < ATTRS.length; i++) {
                String v = values[i] == null ? "" : values[i];
                sb.append(' ').append(ATTRS[i]).append("=\"").append(v.replace("&", "&amp;").replace("<", "&lt;")
                        .replace(">", "&gt;").replace("\"", "&quot;")).append('"');
            }
            sb.append("/>");
        }
        return sb.append("</FunctionTypes>").toString();
    }

    /** Reads what serializeToXML wrote (an empty attribute is null); a fault throws. */
    public static FunctionTypes fromXML(String xml) {
        FunctionTypes types = new FunctionTypes();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nodes = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagName("FunctionType");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                String[] v = new String[ATTRS.length];
                for (int a = 0; a < ATTRS.length; a++) {
                    v[a] = e.getAttribute(ATTRS[a]).isEmpty() ? null : e.getAttribute(ATTRS[a]);
                }
                types.functionTypes.add(new FunctionType(v[0], v[1], v[2], v[3]));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("函数类型 XML 有误: " + e.getMessage(), e);
        }
        return types;
    }
}
