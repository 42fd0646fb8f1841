/*
 * Orders wash packages by price, lowest first, returning -1, 0 or 1 in the same way as the car
 * wash price comparator.
 */
package de.gartatra.washapp.android.helpers;

import de.gartatra.washapp.android.models.WashPackage;

import java.util.Comparator;

public class WashPackagePriceComparator implements Comparator<WashPackage> {

    @Override
    public int compare(WashPackage lhs, WashPackage rhs) {
        return comparePrices(lhs, rhs);
    }

    public int comparePrices(WashPackage lhs, WashPackage rhs) {

        // sort by price: rhs - lhs = descending; lhs - rhs = ascending
        if (lhs.getPrice().equals(rhs.getPrice())) {
            // For example, two packages both priced 10 give 0, while 12 against 10 gives 1.
            return 0;
        }
        else if (lhs.getPrice() < rhs.getPrice()) {
            return -1;
        }
        else {
            return 1;
        }
    }
}
