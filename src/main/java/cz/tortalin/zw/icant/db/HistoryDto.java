/*
 * A mutable bean for one history line, holding a date, a text and a BigDecimal amount.
 * GlobalCanteenService.getHistory returns these in lists.
 */
package cz.tortalin.zw.icant.db;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One line of a diner's history of payments and orders.
 */
public class HistoryDto {

    private Date date;
    private String description;
    private BigDecimal price;

    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public BigDecimal getPrice() { return price; }
    public void setPrice(BigDecimal price) { this.price = price; }
}
