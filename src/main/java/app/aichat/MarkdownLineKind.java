/*
 * The six line categories a MarkdownLine can record in its kind field.
 */
package app.aichat;

public enum MarkdownLineKind {
    TEXT,
    HEADING,
    UNORDERED_LIST,
    ORDERED_LIST,
    CODE,
    FORMULA
}
