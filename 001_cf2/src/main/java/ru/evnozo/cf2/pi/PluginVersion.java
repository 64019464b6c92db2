/*
 * Immutable pair of major and minor numbers, printed by toString as "major.minor", so 1 and 0 give
 * "1.0".
 */
package ru.evnozo.cf2.pi;

/**
 * Версия плагина: старший и младший номер
 */
public class PluginVersion
{
    private final int major;
    private final int minor;

    public PluginVersion(int major, int minor)
    {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString()
    {
        return major + "." + minor;
    }
}
