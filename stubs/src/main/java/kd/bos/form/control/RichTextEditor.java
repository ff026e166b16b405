// Stand-in for the host platform: a control that shows a text.
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text;

    public RichTextEditor(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
