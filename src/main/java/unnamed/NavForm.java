/*
 * Gives a Form the same navigation as ListScreen: it remembers the screen current at construction
 * as its parent, and show records a tag and listener and makes the form current. redisplay
 * rebuilds tags 15 and 31 through the controller with the same parent and reshows any other form
 * unchanged.
 */
package unnamed;

import ui.AlertHelper;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public class NavForm extends Form implements Navigable {
   private int commandId = -1;
   private Navigable returnTo = null;

   public NavForm(String title) {
      super(title);
      returnTo = Berg.currentScreen;
   }

   public int getTag() {
      return commandId;
   }

   public Navigable getParent() {
      return returnTo;
   }

   public void setReturnTo(Navigable returnTo) {
      this.returnTo = returnTo;
   }

   public void show(int tag, CommandListener listener) {
      this.commandId = tag;
      setCommandListener(listener);

      Berg.currentScreen = this;
      AlertHelper.showOn(Display.getDisplay(Berg.instance), this);
   }

   public void redisplay() {
      switch (commandId) {
      case 15:
         // these screens are rebuilt instead of being shown again
         Berg.controller.showBuddyInfo(
            Berg.controller.buddyId,
            returnTo);
         break;
      case 31:
         Berg.controller.showImConversation(
            returnTo);
         break;
      default:
         Berg.currentScreen = this;
         AlertHelper.showOn(Display.getDisplay(Berg.instance), this);
      }
   }

   public void showAlert(Alert alert) {
      Berg.currentScreen = this;
      AlertHelper.showOn(Display.getDisplay(Berg.instance), this);

      // The short pause comes after the form is shown, so the alert then opens over it and returns
      // to it.
      MainController.pauseBriefly();
      AlertHelper.showAlertOn(Display.getDisplay(Berg.instance), alert, this);
   }
}
