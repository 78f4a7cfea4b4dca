package solvitix.tools.export;

import torn.omea.framework.errors.OmeaException;

// Gives the records to write, one a call; null after the last one.
public interface RecordProducer {
    Record produceRecord() throws OmeaException;
}
