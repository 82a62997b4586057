// Stand-in of the platform: an editor of a business rule that sits in a container.
package kd.bos.metadata.entity.rule;

public interface IBizRuleEditor {
    boolean checkConfig();

    String getOutConfig();
}
