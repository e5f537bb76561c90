/*
 * Stand-in for Alite's channel exception, which no registry here serves. See README.md.
 */
package cz.agents.alite.communication.channel;

/**
 * Thrown when a channel can't be set up.
 */
public class CommunicationChannelException extends Exception {
}
