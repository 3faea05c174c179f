// Stand-in for the Size type of the de.jalsatix.open storage library, which no served registry
// has. Device only holds and hands on a Size, so it has no members.
package de.jalsatix.open;

public class Size {
}
