import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import unnamed.Component;
import unnamed.DateForm;
import unnamed.FormPage;
import unnamed.Screen;
import unnamed.StyledTextField;

/** A server page's form with a text and a date field is refused empty, then submitted, and its answer page shows. */
public class PagesTest {

    static boolean shows(String text) {
        Object view = Phone.view();
        if (!(view instanceof FormPage)) return false;
        for (Object o : ((FormPage) view).items) {
            if (text.equals(((Component) o).getLabel())) return true;
        }
        return false;
    }

    @Test
    public void aFormIsRefusedEmptyThenSubmittedAndItsAnswerShows() throws Exception {
        Phone.startAs("alice", "alice123");
        Screen.openUrl("moapp:demo/form");
        Phone.waitFor(() -> shows("Fill in the form and send it."), "the form page");
        FormPage form = (FormPage) Phone.view();
        Phone.top();
        StyledTextField name = (StyledTextField) form.getCurrent();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.message("Please fill in: Your name");

        form.setFocus(name);
        Phone.key(Phone.FIRE);
        Phone.write("ann");
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof DateForm, "the date form");
        ((DateField) ((Form) Phone.current()).get(0)).setDate(new java.util.Date(0));
        Phone.command("OK");
        assertEquals("1970-01-01", ((StyledTextField) form.getCurrent()).getText());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> shows("Hello ann!"), "the answer page");
        assertTrue(Phone.view() != form && ((FormPage) Phone.view()).previous == form);
    }
}
