/*
 * Lists the parameter origins, each with a display label and in/out flags: IN_OUT sets both flags
 * and MEMORY sets neither. The labels match the strings Parameter.getOriginH returns.
 */
package ru.evnozo.cf2.plugin.model.objects;

public enum ParameterOrigin {
   IN("in", true, false),
   OUT("out", false, true),
   IN_OUT("in-out", true, true),
   MEMORY("memory", false, false);

    private boolean in;
    private boolean out;
    private String visibleName;

   ParameterOrigin(String visibleName, boolean in, boolean out)
   {
       this.visibleName = visibleName;
       this.in = in;
       this.out = out;
   }

    public boolean isIn() {
        return in;
    }

    public boolean isOut() {
        return out;
    }

    public String getVisibleName() {
        return visibleName;
    }
}
