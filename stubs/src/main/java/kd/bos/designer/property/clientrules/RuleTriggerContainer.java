// Stand-in of the platform: where a client rule is triggered.
package kd.bos.designer.property.clientrules;

public enum RuleTriggerContainer {
    Form, List, Card
}
