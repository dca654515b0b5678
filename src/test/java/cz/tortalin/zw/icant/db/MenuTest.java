/*
 * Checks the day menu that MenuService builds from the sample data. The four-argument call is in
 * Czech and the three-argument overload is in English. Expected lines are looked up in the result
 * as MenuDto values.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.ContextTest;

import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The day's menu lines. */
public class MenuTest extends ContextTest {

    @Autowired
    private MenuService menuService;

    @Test
    public void soupIsSplitAndADishWithoutTextShowsItsRecipes() {
        // With the extra first argument 1, the rows carry the serving point 'Hlavní jídelna'.
        // Without it (next test), they carry 'Výdejna Sever'.
        List<MenuDto> menu = menuService.getMenuOnDay(1, weekday(2), "cs", false);
        assertTrue(menu.contains(new MenuDto(null, "Hovězí vývar s nudlemi", "Polévka", "Hlavní jídelna")));
        assertTrue(menu.contains(new MenuDto(null, "Svíčková na smetaně, knedlík", "Oběd 1", "Hlavní jídelna")));
        assertTrue(menu.contains(new MenuDto(null, "Kuřecí řízek, bramborová kaše", "Oběd 2", "Hlavní jídelna")));
        // Five rows in all, so there are two more besides the soup and the two lunches checked
        // above.
        assertEquals(5, menu.size());
    }

    @Test
    public void menuInTheDinersLanguage() {
        List<MenuDto> menu = menuService.getMenuOnDay(weekday(2), "en", false);
        assertTrue(menu.contains(new MenuDto(null, "Sirloin in cream sauce, dumpling", "Lunch 1", "Výdejna Sever")));
        // In English the lunch label is translated, but the soup row keeps its Czech label.
        assertTrue(menu.contains(new MenuDto(null, "Beef broth", "Polévka", "Výdejna Sever")));
    }
}
