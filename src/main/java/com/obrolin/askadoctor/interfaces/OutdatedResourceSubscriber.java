/*
 * Callback receiving the string key of a resource type whose data changed.
 */
package com.obrolin.askadoctor.interfaces;

public interface OutdatedResourceSubscriber
{
    public void onDatasetChanged(String resourceType);
}
