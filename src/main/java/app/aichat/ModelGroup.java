/*
 * Pairs a non-null label with a list of models as a value with equality, hashing and a text form
 * that starts with "Group".
 */
package app.aichat;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class ModelGroup {

    public final String label;

    public final ArrayList models;


    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ModelGroup) {
            ModelGroup modelGroup = (ModelGroup) obj;


            // ArrayList equality is element by element in order, so the same models in a different
            // order make the groups unequal.
            if (Intrinsics.areEqual(label, modelGroup.label)
                    && models.equals(modelGroup.models)) {


                return true;
            }
            return false;
        }
        return false;
    }


    public int hashCode() {

        // Requires non-null models: the constructor guarantees a non-null label but does not check
        // the list.
        return (label.hashCode() * 31) + models.hashCode();
    }


    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Group(label=");
        builder.append(label);


        builder.append(", models=");
        builder.append(models);


        builder.append(")");
        return builder.toString();
    }


    public ModelGroup(String label, ArrayList models) {

        Intrinsics.checkNotNullParameter(label, "label");

        this.label = label;

        this.models = models;

    }
}
