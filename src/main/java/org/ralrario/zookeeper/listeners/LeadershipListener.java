/*
 * Participant callbacks: an election id plus hooks for leadership offered or lost.
 */
package org.ralrario.zookeeper.listeners;

public interface LeadershipListener {

    public String getId();

    public boolean tryTakeLeadership();

    public void relinquishLeadership();
}
