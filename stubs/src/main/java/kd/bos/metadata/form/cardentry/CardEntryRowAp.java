// Stand-in of the platform: a row of a card entry in a form layout.
package kd.bos.metadata.form.cardentry;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class CardEntryRowAp extends ControlAp<CardEntryRowAp> {
    public CardEntryRowAp(Map<String, Object> props) {
        super(props);
    }
}
