package unnamed;

/** The activity keeps one; no part of this screen stores anything in it. */
public final class StateStore {
}
