/*
 * An immutable menu line whose equality ignores id. Lines with the same text, dish and serving
 * points collapse in a set even when their ids differ.
 */
package cz.tortalin.zw.icant.db;

import java.util.Objects;

/**
 * One line of a day's menu; lines with the same text, dish and serving points are equal.
 */
public class MenuDto {

    private final Long id;
    private final String text;
    private final String dish;
    private final String servery;

    public MenuDto(Long id, String text, String dish, String servery) {
        this.id = id;
        this.text = text;
        this.dish = dish;
        this.servery = servery;
    }

    public Long getId() { return id; }
    public String getText() { return text; }
    public String getDish() { return dish; }
    public String getServery() { return servery; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MenuDto)) {
            return false;
        }
        MenuDto other = (MenuDto) o;
        // For example, lines with ids 1 and 2 and equal other fields are equal, and either may be
        // kept in a set.
        return Objects.equals(text, other.text) && Objects.equals(dish, other.dish) && Objects.equals(servery, other.servery);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals.
        return Objects.hash(text, dish, servery);
    }
}
