/**
 * Builds the window around an unconnected DonkeyCore; connecting waits for the Control tab.
 */
public class Main {

   public static void main(String argv[]) throws Exception {

      new DonkeyGui(new DonkeyCore());

   }

}
