package expo.modules.holeview

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

// The hole's rectangle and corner radius, in dp, as JavaScript passes them.
class HoleRecord : Record {
  @Field val x: Double = 0.0
  @Field val y: Double = 0.0
  @Field val width: Double = 0.0
  @Field val height: Double = 0.0
  @Field val borderRadius: Double = 0.0
}
