/*
 * Inserts entries with id -1, updates others, as InsertMongoOperation does.
 */
package org.quaritix.server.op.mongo;

public class UpdateMongoOperation extends InsertMongoOperation {
}
