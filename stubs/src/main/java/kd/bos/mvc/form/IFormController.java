// Stand-in of the platform: loads a view's data.
package kd.bos.mvc.form;

public interface IFormController {
    void loadData();
}
