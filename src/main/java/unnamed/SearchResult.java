package unnamed;

/*
 * One person found by a buddy search, in the store or on the server
 */
public class SearchResult {
   public String firstName;
   public String lastName;
   public String nickname;
   public String mobilePhone;
}
