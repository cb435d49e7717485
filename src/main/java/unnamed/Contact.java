package unnamed;

/*
 * One instant message held in memory (Settings.entries): the buddy's presence key, the text,
 * whether it has been read and whether the user sent it
 */
public class Contact {
   public String buddyKey;
   public String text;
   public boolean read;
   public boolean sent;
}
