// Stand-in of the platform: the kinds of developer portal pages.
package kd.bos.newdevportal.app.my;

public enum PageType {
    EntityObject("entityobject");

    private final String value;

    PageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
