/*
 * Orders car wash view models either by rating or by name, chosen once in the constructor. Ratings
 * are compared by subtraction, lowest first, and names in natural String order.
 */
package de.gartatra.washapp.android.helpers;

import de.gartatra.washapp.android.viewmodels.CarWashDetailViewModel;

import java.util.Comparator;

public class CarWashSortComparator implements Comparator<CarWashDetailViewModel> {

    /**
     * Fixed at construction; true sorts by rating, false by name.
     */
    private boolean sortByRating;

    @Override
    public int compare(CarWashDetailViewModel lhs, CarWashDetailViewModel rhs) {
        return compareCarWashes(lhs, rhs);
    }

    public CarWashSortComparator(boolean sortByRating) {
        this.sortByRating = sortByRating;
    }

    public int compareCarWashes(CarWashDetailViewModel lhs, CarWashDetailViewModel rhs) {

        if (sortByRating) {
            // sort by rating: rhs - lhs = descending; lhs - rhs = ascending
            return lhs.getRating() - rhs.getRating();
        } else {
            // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
            return lhs.getName().compareTo(rhs.getName());
        }
    }
}
