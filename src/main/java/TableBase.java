/**
 * Base of SpawnTable, whose tables are all static.
 */
class TableBase {
}
