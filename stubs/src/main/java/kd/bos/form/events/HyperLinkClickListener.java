// Stand-in for the host platform: listens to hyperlink clicks of a list.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
