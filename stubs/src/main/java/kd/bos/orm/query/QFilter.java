// Stand-in of the platform: a query condition; only "=" is supported.
package kd.bos.orm.query;

public class QFilter {
    private final String property;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        // The platform's QFilter also accepts operators such as in and like.
        if (!"=".equals(cp)) {
            throw new IllegalArgumentException("Unsupported comparison: " + cp);
        }
        this.property = property;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
