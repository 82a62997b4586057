// Stand-in of the platform: a flat field item of a form layout.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlatFieldAp extends ControlAp<FlatFieldAp> {
    public FlatFieldAp(Map<String, Object> props) {
        super(props);
    }
}
