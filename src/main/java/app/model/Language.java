/*
 * Enumerates fourteen language identifiers, with lowercase constant names.
 */
package app.model;

public enum Language {
    en,
    en_uk,
    ar,
    ru,
    tr,
    ir,
    cn,
    fr,
    hi,
    pk,
    id,
    ml,
    tl,
    tm
}
