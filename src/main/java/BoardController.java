/**
 * Moves pieces (Fighter objects looked up by id in WorldState) tile by tile across a shared
 * TileMap. handleInput takes a PackedId command: kind 1 sends a piece toward a cursor tile, and
 * kind 2 places it directly on a tile. updatePiece is called on a piece to advance it. It slides
 * the sub-tile offset toward the piece's anchor, and once the grid cell matches the anchor it
 * eases the offset back to the centre value 4. Reaching the centre calls onArrival, which links
 * partners and posts events. Linked pieces point at each other through their gravity fields, using
 * subState as each piece's id, and they share a ticks speed while linked.
 */
public final class BoardController {
   /**
    * Static, so each new controller replaces the map for every instance and for the static
    * unlinkPiece; a controller must be constructed before unlinkPiece is used.
    */
   private static TileMap map;
   /**
    * Written only by onArrival for type 2 pieces and cleared by the constructor.
    */
   public static boolean hasNearbyMarker = false;
   /**
    * cursorX and cursorY hold the target of the last kind 1 input; tryMoveToCursor and tryDeploy
    * read them, so they are set first.
    */
   private int cursorX;
   private int cursorY;

   public BoardController(TileMap map) {
      BoardController.map = map;
      hasNearbyMarker = false;
   }

   public final void handleInput(PackedId input) {
      int kind;
      // Input kinds other than 1 and 2 fall through and do nothing.
      switch (kind = input.getLowBits()) {
         case 1: {
            this.cursorX = input.valueC;
            this.cursorY = input.valueD;
            Fighter piece;
            if ((piece = WorldState.get(input.valueB)) != null) {
               // A piece in direction 2 ignores both input kinds.
               if (piece.direction == 2) {
                  return;
               }

               if (!this.tryMoveToCursor(piece)) {
                  // The fallbacks run only when the piece sits at the tile centre; a failed move
                  // in mid-step just returns.
                  if (piece.offsetX == 4 && piece.offsetY == 4) {
                     if (piece.type != 4 && piece.type != 5) {
                        if (piece.type == 0 && piece.direction != 4) {
                           // A type 0 piece counts failed attempts in failedMoves; from the
                           // fifteenth one on it tries to deploy on the cursor tile. A successful
                           // move sets the counter back to 0.
                           piece.failedMoves++;
                           if (piece.failedMoves >= 15) {
                              this.tryDeploy(piece);
                           }
                        }
                     } else {
                        // A type 4 or 5 piece whose move failed goes idle, and so does its linked
                        // partner.
                        piece.setDirection(0);
                        if (piece.gravity != 0) {
                           WorldState.get(piece.gravity).setDirection(0);
                        }
                     }
                  }

                  return;
               }

               // Reached only after a successful move.
               if (piece.type == 0) {
                  piece.failedMoves = 0;
               }

               // The linked partner follows the successful move. Type 22 hands over its anchor. A
               // type 1 piece paired with a 6, 55 or 56 piece (in either order) anchors the
               // partner on its own grid tile. A type 4 or 5 piece drags the partner to its
               // anchor.
               if (piece.gravity != 0) {
                  Fighter other = WorldState.get(piece.gravity);
                  if (piece.type == 22) {
                     other.anchorX = piece.anchorX;
                     other.anchorY = piece.anchorY;
                     other.setDirection(1);
                  } else if (piece.type != 4 && piece.type != 5) {
                     if (piece.type == 1 && (other.type == 6 || other.type == 55 || other.type == 56)
                        || (piece.type == 6 || piece.type == 55 || piece.type == 56) && other.type == 1) {
                        // Skips the relink when the partner is already anchored on this tile, so
                        // repeated inputs do not keep relinking it.
                        if (other.anchorX != piece.gridX || other.anchorY != piece.gridY) {
                           map.relinkObject(other);
                           other.anchorX = piece.gridX;
                           other.anchorY = piece.gridY;
                           if (other.type != 6 && other.type != 55 && other.type != 56) {
                              other.setDirection(6);
                           } else {
                              other.setDirection(1);
                           }
                        }
                     }
                  } else {
                     if (other.anchorX != piece.anchorX || other.anchorY != piece.anchorY) {
                        map.relinkObject(other);
                        other.anchorX = piece.anchorX;
                        other.anchorY = piece.anchorY;
                     }

                     // Ticks are copied only on the first switch to direction 4, so both pieces
                     // advance by the same amount on each update.
                     if (other.direction != 4) {
                        other.setDirection(4);
                        other.ticks = piece.ticks;
                     }
                  }
               }
            }
            break;
         }
         case 2:
            Fighter piece;
            if ((piece = WorldState.get(input.valueB)) != null) {
               if (piece.direction == 2) {
                  return;
               }

               // Relinks before moveObject, then sets both offsets to 4 so the piece lands centred
               // with no slide left over.
               map.relinkObject(piece);
               map.moveObject(piece, input.valueC, input.valueD);
               piece.offsetX = 4;
               piece.offsetY = 4;
               // Drops any partner; when the piece has no link, unlinkPiece returns at once and
               // the direction stays as it was.
               unlinkPiece(piece, 0);
            }
      }
   }

   public final void updatePiece(Fighter piece) {
      // The offset is re-centred only once moveTowardTarget reports that the grid cell already
      // equals the anchor.
      if (!this.moveTowardTarget(piece)) {
         this.stepOffset(piece);
         if (piece.offsetX == 4 && piece.offsetY == 4) {
            // An unlinked piece goes idle at the centre.
            if (piece.gravity == 0) {
               piece.setDirection(0);
            } else {
               if (piece.type == 6 || piece.type == 55 || piece.type == 56) {
                  piece.setDirection(0);
               }

               Fighter other;
               // Runs after the check above, so a 6, 55 or 56 piece whose partner is also 6, 55 or
               // 56 ends in direction 5, not 0.
               if ((other = WorldState.get(piece.gravity)).type == 6 || other.type == 55 || other.type == 56) {
                  piece.setDirection(5);
               } else if ((other.type == 4 || other.type == 5) && piece.direction != 4) {
                  piece.setDirection(0);
               }
            }
         }
      }
   }

   /**
    * Returns false and leaves the piece unchanged unless the cursor tile has both flag bits.
    */
   private boolean tryDeploy(Fighter piece) {
      // Both flag bits (1 and 4) must be set on the cursor tile
      if ((map.getHighByte(this.cursorX, this.cursorY) & 5) == 5) {
         int tx = this.cursorX;
         int ty = this.cursorY;
         int step = 1;
         // Vertical case. It steps outward while the tile above has both bits; if the matching
         // tile below lacks them (or is off the map) first, the result is 9. Example: rows y-1 and
         // y-2 flagged, y+1 flagged, y+2 not: step 2 hits the lower gap, giving 9.
         if (piece.defaultDirection != 0 && piece.defaultDirection != 2) {
            while (ty - step >= 0 && (map.getHighByte(tx, ty - step) & 5) == 5) {
               if (ty + step >= map.mapHeight || (map.getHighByte(tx, ty + step) & 5) != 5) {
                  piece.setDirection(9);
                  // This path posts the event itself and returns early; every other flagged path
                  // posts at the end instead, so the event is posted once per call.
                  EventQueue.post(16777248, piece.defaultDirection, 0, 0);
                  return true;
               }

               step++;
            }

            // Also reached when the upward run ends first or both runs end together.
            piece.setDirection(8);
         } else {
            while (true) {
               // Horizontal case, the same rule along the row: the left run ending first (or at
               // the same step) gives 8, and the right run ending first gives 9.
               if (tx - step >= 0 && (map.getHighByte(tx - step, ty) & 5) == 5) {
                  if (tx + step < map.mapWidth && (map.getHighByte(tx + step, ty) & 5) == 5) {
                     step++;
                     continue;
                  }

                  piece.setDirection(9);
                  break;
               }

               piece.setDirection(8);
               break;
            }
         }

         EventQueue.post(16777248, piece.defaultDirection, 0, 0);
         return true;
      } else {
         return false;
      }
   }

   // Eases the sub-tile offsets back toward the tile centre (4)
   private void stepOffset(Fighter piece) {
      // Each axis moves ticks toward 4 and is clamped there, so it never overshoots. Example:
      // offsetX 1 with ticks 2 goes to 3, then 5 is clamped to 4 and onArrival fires. If both axes
      // reach 4 in the same call, onArrival fires twice.
      if (piece.offsetX < 4) {
         piece.offsetX += piece.ticks;
         if (piece.offsetX > 4) {
            piece.offsetX = 4;
         }

         if (piece.offsetX == 4) {
            this.onArrival(piece);
         }
      } else if (piece.offsetX > 4) {
         piece.offsetX -= piece.ticks;
         if (piece.offsetX < 4) {
            piece.offsetX = 4;
         }

         if (piece.offsetX == 4) {
            this.onArrival(piece);
         }
      }

      if (piece.offsetY < 4) {
         piece.offsetY += piece.ticks;
         if (piece.offsetY > 4) {
            piece.offsetY = 4;
         }

         if (piece.offsetY != 4) {
            return;
         }

         this.onArrival(piece);
      } else if (piece.offsetY > 4) {
         piece.offsetY -= piece.ticks;
         if (piece.offsetY < 4) {
            piece.offsetY = 4;
         }

         if (piece.offsetY == 4) {
            this.onArrival(piece);
         }
      }
   }

   /**
    * Handles only one axis per call, X first; Y moves only once gridX equals anchorX. Offsets run
    * from 0 to 7 inside a tile. Wrapping past 8 or below 0 moves the object onto the anchor tile,
    * and crossing 4 in the direction of travel fires onArrival. Example: offsetX 3 with ticks 2
    * gives 5, which calls onArrival; then 7, then 9, which becomes 1 and moves the object. Returns
    * false only when grid and anchor match.
    */
   private boolean moveTowardTarget(Fighter piece) {
      if (piece.gridX < piece.anchorX) {
         piece.offsetX += piece.ticks;
         if (piece.offsetX >= 8) {
            piece.offsetX -= 8;
            // Runs before moveObject, so the posted position is gridX and gridY as they were
            // before the move.
            this.notifyStateChange(piece);
            map.moveObject(piece, piece.anchorX, piece.anchorY);
         } else if (piece.offsetX >= 4 && piece.offsetX - piece.ticks < 4) {
            this.onArrival(piece);
         }

         return true;
      } else if (piece.gridX > piece.anchorX) {
         piece.offsetX -= piece.ticks;
         if (piece.offsetX < 0) {
            piece.offsetX += 8;
            this.notifyStateChange(piece);
            map.moveObject(piece, piece.anchorX, piece.anchorY);
         } else if (piece.offsetX <= 4 && piece.offsetX + piece.ticks > 4) {
            this.onArrival(piece);
         }

         return true;
      } else if (piece.gridY < piece.anchorY) {
         piece.offsetY += piece.ticks;
         if (piece.offsetY >= 8) {
            piece.offsetY -= 8;
            this.notifyStateChange(piece);
            map.moveObject(piece, piece.anchorX, piece.anchorY);
         } else if (piece.offsetY >= 4 && piece.offsetY - piece.ticks < 4) {
            this.onArrival(piece);
         }

         return true;
      } else if (piece.gridY > piece.anchorY) {
         piece.offsetY -= piece.ticks;
         if (piece.offsetY < 0) {
            piece.offsetY += 8;
            this.notifyStateChange(piece);
            map.moveObject(piece, piece.anchorX, piece.anchorY);
         } else if (piece.offsetY <= 4 && piece.offsetY + piece.ticks > 4) {
            this.onArrival(piece);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Breaks the link in both directions. It restores each piece's own ticks from speed, undoing
    * the speed shared while linked. The partner is relinked on the map and set to direction 0, and
    * the piece gets the flag as its direction.
    */
   public static final void unlinkPiece(Fighter piece, int flag) {
      if (piece.gravity == 0) {
         return;
      }

      Fighter other;
      (other = WorldState.get(piece.gravity)).gravity = 0;
      other.ticks = other.speed;
      map.relinkObject(other);
      other.setDirection(0);
      piece.gravity = 0;
      piece.ticks = piece.speed;
      piece.setDirection(flag);
   }

   private void notifyStateChange(Fighter piece) {
      // Posts a per-type code with the piece id and the packed position gridX << 16 | gridY; for
      // example, grid 3,5 packs to 196613. This assumes gridY fits in 16 bits. Types not listed
      // post nothing.
      switch (piece.type) {
         case 0:
            EventQueue.post(268435584, piece.subState, piece.gridX << 16 | piece.gridY, 0);
            return;
         case 1:
            EventQueue.post(268435712, piece.subState, piece.gridX << 16 | piece.gridY, 0);
            return;
         case 2:
            EventQueue.post(268435968, piece.subState, piece.gridX << 16 | piece.gridY, 0);
            return;
         case 6:
         case 55:
         case 56:
            EventQueue.post(268437504, piece.subState, piece.gridX << 16 | piece.gridY, 0);
         default:
      }
   }

   private void onArrival(Fighter piece) {
      // Types 0, 1 and 2 first try to link to a type 4 or 5 object on the tile, then post a
      // per-type event. Types 6, 55 and 56 only post, type 35 activates nearby objects, and other
      // types do nothing.
      switch (piece.type) {
         case 0:
            this.linkToPartner(piece);
            EventQueue.post(268435457, piece.subState, piece.gridX << 16 | piece.gridY, 0);
            return;
         case 1:
            this.linkToPartner(piece);
            EventQueue.post(268435458, piece.subState, piece.gridX << 16 | piece.gridY, 0);
            return;
         case 2:
            this.linkToPartner(piece);
            if (this.isNearMarker(piece)) {
               hasNearbyMarker = true;
               // The blink counter is reset only when a marker is found.
               GameScreen.blinkCounter = 0;
            } else {
               hasNearbyMarker = false;
            }

            EventQueue.post(268435460, piece.subState, piece.gridX << 16 | piece.gridY, 0);
            return;
         case 6:
         case 55:
         case 56:
            EventQueue.post(268435472, piece.subState, piece.gridX << 16 | piece.gridY, 0);
            return;
         case 35:
            this.activateNearby(piece);
            return;
         default:
      }
   }

   // Links the piece to a type 4/5 object on its tile unless it already has one
   private void linkToPartner(Fighter piece) {
      Fighter other;
      // The search runs when there is no partner (get returns null) or the partner is not type 4
      // or 5. It walks the tile's chain from getLayerTwo through getNextLink until the chain ends
      // at 0.
      if ((other = WorldState.get(piece.gravity)) == null || other.type != 4 && other.type != 5) {
         int cell = map.getLayerTwo(piece.gridX, piece.gridY);

         while (cell != 0) {
            Fighter candidate;
            if ((candidate = WorldState.get(cell)).type != 4 && candidate.type != 5) {
               cell = map.getNextLink(cell);
            } else {
               // Drops an existing link to a different object before relinking.
               if (piece.gravity != candidate.subState) {
                  unlinkPiece(piece, 0);
               }

               // The cell value and subState are used as the same id space, so each side stores
               // the other's id.
               candidate.gravity = piece.subState;
               piece.gravity = cell;
               map.relinkObject(piece);
               return;
            }
         }
      }
   }

   private boolean isNearMarker(Fighter piece) {
      int gx = piece.gridX;
      int gy = piece.gridY;

      // Scans the row x-1..x+1 and then the column y-1..y+1, a plus shape of five tiles with the
      // centre scanned twice; diagonal tiles are not checked.
      for (int offset = -1; offset < 2; offset++) {
         for (Fighter occupant = WorldState.get(map.getLayerTwo(gx + offset, gy)); occupant != null; occupant = WorldState.get(map.getNextLink(occupant.subState))) {
            if (occupant.type == 26) {
               return true;
            }
         }
      }

      for (int offset = -1; offset < 2; offset++) {
         for (Fighter occupant = WorldState.get(map.getLayerTwo(gx, gy + offset)); occupant != null; occupant = WorldState.get(map.getNextLink(occupant.subState))) {
            if (occupant.type == 26) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Scans a square of the piece's radius. Example: radius 2 covers 5 by 5 tiles. It switches
    * frameIndex from 4 to 5 on flagged type 21, 36 or 29 objects whose side matches this
    * piece.
    */
   private void activateNearby(Fighter piece) {
      int minX = piece.gridX - piece.radius;
      int minY = piece.gridY - piece.radius;
      int maxX = piece.gridX + piece.radius;
      int maxY = piece.gridY + piece.radius;

      // The bounds are not clamped to the map, so near an edge they include coordinates outside
      // it.
      for (int x = minX; x <= maxX; x++) {
         for (int y = minY; y <= maxY; y++) {
            for (Fighter occupant = WorldState.get(map.getLayerTwo(x, y)); occupant != null; occupant = WorldState.get(map.getNextLink(occupant.subState))) {
               if ((occupant.flags & 32) != 0 && occupant.frameIndex == 4 && occupant.side == piece.side) {
                  if (occupant.type != 21 && occupant.type != 36 && occupant.type != 29) {
                     continue;
                  }

                  occupant.frameIndex = 5;
                  // Because frameIndex is now 5, later scans skip this object through the
                  // frameIndex == 4 test.
                  occupant.currentFrame().setFrameIndex(0);
               }
            }
         }
      }
   }

   /**
    * Returns true when the piece now targets the cursor tile, or already did. Otherwise it returns
    * false, usually after posting event 536870913 with the piece id and cursor.
    */
   private boolean tryMoveToCursor(Fighter piece) {
      // Pieces in direction 4, and type 4 or 5 pieces without a partner, refuse without posting an
      // event.
      if (piece.direction == 4) {
         return false;
      } else if ((piece.type == 4 || piece.type == 5) && piece.gravity == 0) {
         return false;
      } else if (this.cursorX >= 0 && this.cursorX < map.mapWidth && this.cursorY >= 0 && this.cursorY < map.mapHeight) {
         // When the anchor is already the cursor, nothing changes but the result is success.
         if (piece.anchorX == this.cursorX && piece.anchorY == this.cursorY) {
            return true;
         } else if (piece.type == 22 && piece.mode == 2) {
            piece.anchorX = this.cursorX;
            piece.anchorY = this.cursorY;
            piece.setDirection(1);
            return true;
         } else if (piece.type != 31 && piece.type != 24 && piece.type != 37) {
            // Runs before the blocking test, so it also happens when the move then fails.
            map.relinkObject(piece);
            byte blocking = map.getHighByte(this.cursorX, this.cursorY);
            if ((piece.getBlockingMask() & blocking) == 0) {
               piece.anchorX = this.cursorX;
               piece.anchorY = this.cursorY;
               map.setTileObject(this.cursorX, this.cursorY, piece);
               // A type 1 piece linked to a 6, 55 or 56 piece gets direction 7. A piece whose
               // partner is type 4 or 5 unlinks with flag 1 (piece direction 1, partner 0). Any
               // other linked piece gets direction 1.
               if (piece.gravity != 0) {
                  Fighter other;
                  if ((other = WorldState.get(piece.gravity)).type != 6 && other.type != 55 && other.type != 56 || piece.type != 1) {
                     if (other.type != 4 && other.type != 5) {
                        piece.setDirection(1);
                     } else {
                        unlinkPiece(piece, 1);
                     }
                  } else {
                     piece.setDirection(7);
                  }
               } else {
                  piece.setDirection(1);
               }

               return true;
            } else if (piece.offsetX == 4 && piece.offsetY == 4) {
               if (piece.type == 1) {
                  int cell = map.getLayerTwo(this.cursorX, this.cursorY);

                  while (cell != 0) {
                     Fighter other;
                     if ((other = WorldState.get(cell)).type != 6 && other.type != 55 && other.type != 56) {
                        cell = map.getNextLink(cell);
                     } else {
                        if (piece.gravity != 0) {
                           unlinkPiece(piece, 0);
                           piece.offsetX = 4;
                           piece.offsetY = 4;
                           // The x difference is checked before y: larger x gives 1, smaller x
                           // gives 3, smaller y gives 0, larger y gives 2.
                           if (this.cursorX > piece.gridX) {
                              piece.defaultDirection = 1;
                           } else if (this.cursorX < piece.gridX) {
                              piece.defaultDirection = 3;
                           } else if (this.cursorY < piece.gridY) {
                              piece.defaultDirection = 0;
                           } else if (this.cursorY > piece.gridY) {
                              piece.defaultDirection = 2;
                           }
                        }

                        piece.gravity = cell;
                        other.gravity = piece.subState;
                        piece.setDirection(5);
                        other.ticks = piece.ticks;
                        // Returns false after boarding; for type 1, handleInput's centred fallback
                        // then does nothing.
                        return false;
                     }
                  }
               }

               if (piece.type != 4 && piece.type != 5) {
                  int cell = map.getLayerTwo(this.cursorX, this.cursorY);

                  while (cell != 0) {
                     Fighter other;
                     // A non-4/5 piece may still claim a blocked tile that holds an unlinked type
                     // 4 or 5 object. The link itself is made later, by linkToPartner on arrival.
                     if ((other = WorldState.get(cell)).type != 4 && other.type != 5 || other.gravity != 0) {
                        cell = map.getNextLink(cell);
                     } else {
                        piece.anchorX = this.cursorX;
                        piece.anchorY = this.cursorY;
                        map.setTileObject(this.cursorX, this.cursorY, piece);
                        piece.setDirection(1);
                        return true;
                     }
                  }
               }

               EventQueue.post(536870913, piece.subState, this.cursorX, this.cursorY);
               return false;
            } else {
               EventQueue.post(536870913, piece.subState, this.cursorX, this.cursorY);
               return false;
            }
         } else if ((piece.getBlockingMask() & map.getTileFlags(this.cursorX, this.cursorY)) != 0) {
            EventQueue.post(536870913, piece.subState, this.cursorX, this.cursorY);
            return false;
         } else {
            piece.anchorX = this.cursorX;
            piece.anchorY = this.cursorY;
            piece.setDirection(1);
            return true;
         }
      } else {
         // A cursor outside the map bounds is refused.
         EventQueue.post(536870913, piece.subState, this.cursorX, this.cursorY);
         return false;
      }
   }
}
