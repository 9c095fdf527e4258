/* Stand-in for the platform's form view: shows other forms, and closes. */
package kd.bos.form;

public interface IFormView {

    void showForm(FormShowParameter parameter);

    void close();
}
