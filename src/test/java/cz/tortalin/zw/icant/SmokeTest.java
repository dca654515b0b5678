package cz.tortalin.zw.icant;
import org.junit.Test;
import static org.junit.Assert.*;
public class SmokeTest extends ContextTest {
    @Test public void loads() { assertEquals("Jan", login("1001").getFirstName()); }
}
