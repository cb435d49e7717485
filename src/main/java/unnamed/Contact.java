package unnamed;

public class Contact {
   public String title;
   public String address;
   public boolean flagged;
   public boolean active;
}
