package unnamed;

public class Contact {
   public String buddyKey;
   public String text;
   public boolean read;
   public boolean sent;
}
