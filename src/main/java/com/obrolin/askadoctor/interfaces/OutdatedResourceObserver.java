/*
 * Declares a registry for attaching and detaching subscribers and for announcing a resource type's
 * change.
 */
package com.obrolin.askadoctor.interfaces;

public interface OutdatedResourceObserver
{

    public void notifyDatasetChanged(String resourceType);

    public void attach(OutdatedResourceSubscriber subscriber);

    public void dettach(OutdatedResourceSubscriber subscriber);
}
