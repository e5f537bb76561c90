package velrenex.agent.framework;

/**
 * This class holds two values; pairs of equal values are equal, so a new Pair finds a map entry
 *
 *
 */
public record Pair<A, B>(A first, B second) {
}
