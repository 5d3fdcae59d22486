package beldetia.struc;

/**
 * Stand-in for the chemical structure library's document class, which no registry serves.
 * The local service editor only names it as a supported parameter type.
 */
public class MDocument {
}
