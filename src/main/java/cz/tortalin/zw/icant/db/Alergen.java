/*
 * Immutable allergen value. Equality and hash use only number and letter, leaving id, name and
 * description out, which decides how it behaves as a key in UserDaoImpl's allergen map.
 */
package cz.tortalin.zw.icant.db;

import java.util.Objects;

/**
 * An allergen; two allergens are equal when their number and letter are.
 */
public class Alergen {

    private final Integer id;
    private final int number;
    private final String name;
    private final String description;
    private final String letter;

    /**
     * The short form leaves name and description null.
     */
    public Alergen(Integer id, int number, String letter) {
        this(id, number, null, null, letter);
    }

    public Alergen(Integer id, int number, String name, String description, String letter) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.description = description;
        this.letter = letter;
    }

    public Integer getId() { return id; }
    public int getNumber() { return number; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getLetter() { return letter; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Alergen)) {
            return false;
        }
        Alergen other = (Alergen) o;
        // Two allergens with different ids but the same number and letter are equal. For example,
        // ids 3 and 7, both numbered 1 with the same letter, match.
        return number == other.number && Objects.equals(letter, other.letter);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so HashMap lookups agree with equality.
        return Objects.hash(number, letter);
    }
}
