/*
 * Names six record states, from Invalid and Created through Deleted.
 */
package hds.hitrack.dfmon;

/**
 * Record states.
 */
enum RecordState
{
   Invalid,
   Created,
   Queued,
   InTransport,
   Saved,
   Deleted,
}
