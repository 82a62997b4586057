// Stand-in of the platform: a card row panel of a list layout.
package kd.bos.metadata.list;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class CardRowPanelAp extends ControlAp<CardRowPanelAp> {
    public CardRowPanelAp(Map<String, Object> props) {
        super(props);
    }
}
