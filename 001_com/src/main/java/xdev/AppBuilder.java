/*
 * Defines an empty public class with only a no-argument constructor.
 */
package xdev;

public class AppBuilder {
    public AppBuilder() {
        super();
    }
}
