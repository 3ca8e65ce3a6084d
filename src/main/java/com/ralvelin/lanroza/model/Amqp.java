package com.ralvelin.lanroza.model;

/**
 * The "mq" object of the user map; the app keeps it with the session but reads none of it.
 */
public class Amqp {
}
