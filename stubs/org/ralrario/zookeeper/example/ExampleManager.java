/*
 * Stand-in for the manager process that hosts the leader-selector handler: it takes part in the
 * election under the id given as its argument, prints its leadership changes, and stops at an
 * empty line or at the end of standard input.
 */
package org.ralrario.zookeeper.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.ralrario.zookeeper.leader_selector.gsm.ZooKeeperBasedGSMLeaderSelectorHandler;
import org.ralrario.zookeeper.listeners.LeadershipListener;

public class ExampleManager {

    public static void main(String[] args) throws Exception {
        String id = args[0];
        ZooKeeperBasedGSMLeaderSelectorHandler handler = new ZooKeeperBasedGSMLeaderSelectorHandler(
                new LeadershipListener() {
                    @Override
                    public String getId() {
                        return id;
                    }

                    @Override
                    public boolean tryTakeLeadership() {
                        System.out.println(id + ": took leadership");
                        return true;
                    }

                    @Override
                    public void relinquishLeadership() {
                        System.out.println(id + ": relinquished leadership");
                    }
                });
        handler.start();
        System.out.println(id + ": " + (handler.awaitLeader() ? "leader" : "not leader"));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
        }
        handler.stop();
        System.out.println(id + ": stopped");
    }
}
