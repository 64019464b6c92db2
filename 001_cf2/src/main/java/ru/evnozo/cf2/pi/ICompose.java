package ru.evnozo.cf2.pi;

/**
 * Если необходмое переопределить абстрактный метод, который по всем
 * признакам релизовать в плагине естесвенно
 */
public interface ICompose
{
 /**
  * Single hook that a plugin implements to do its own composition step.
  */
 public void doCompose();
}
