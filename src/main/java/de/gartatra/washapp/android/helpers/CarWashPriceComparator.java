/*
 * Orders car wash view models by the price of their wash package, lowest first. The check falls
 * through equals, less-than, then greater, returning -1, 0 or 1.
 */
package de.gartatra.washapp.android.helpers;

import de.gartatra.washapp.android.viewmodels.CarWashDetailViewModel;

import java.util.Comparator;

public class CarWashPriceComparator implements Comparator<CarWashDetailViewModel> {

    @Override
    public int compare(CarWashDetailViewModel lhs, CarWashDetailViewModel rhs) {
        return comparePrices(lhs, rhs);
    }

    public int comparePrices(CarWashDetailViewModel lhs, CarWashDetailViewModel rhs) {

        // sort by price: rhs - lhs = descending; lhs - rhs = ascending
        if (lhs.getWashPackage().getPrice().equals(rhs.getWashPackage().getPrice())) {
            // Prices are compared with equals first, so two boxed values holding the same price
            // count as equal.
            return 0;
        }
        else if (lhs.getWashPackage().getPrice() < rhs.getWashPackage().getPrice()) {
            // For example, prices 5 and 8 give -1, placing the cheaper wash first.
            return -1;
        }
        else {
            return 1;
        }
    }
}
