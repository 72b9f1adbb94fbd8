// Stand-in for the SMS billing behind the paywall. It sends nothing and reads no resource: every
// load answers unpaid. Only a test's own call may set paid.
import javax.microedition.midlet.MIDlet;

public class ChapterLoader {
  static boolean paid = false;

  public ChapterLoader(MIDlet midlet, String resource) {
  }

  public boolean load(int chapter, boolean confirm) {
    return paid;
  }
}
