package com.minonex.kevin.sacd_extract;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

/**
 * Finds a control in a component tree, the way a user finds it on screen.
 */
final class Components {

    static <T extends Component> T find(final Container root, final Class<T> type, final Predicate<T> test) {
        for (final Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                final T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Components() {
    }
}
