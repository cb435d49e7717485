/*
 * Screen contract: title, numeric tag, parent screen, self-redisplay and showing an alert over
 * itself.
 */
package unnamed;

import javax.microedition.lcdui.Alert;

/*
 * Screen with parent navigation support
 */
public interface Navigable
{
    public String getTitle();
    public int getTag();
    public Navigable getParent();
    public void redisplay();
    public void showAlert(Alert alert);
}
