/**
 * The town, 20 by 20 cells, read [row][column]. In TOWN a '#' or '^' is a wall (a '^' wall has a
 * roof drawn over the player), '.' is street, ',' an alley cell and 'a' to 'j' are the doors of
 * places -1 to -10. The player starts at row 14, column 17.
 */
final class MapData {
  private static final String[] TOWN = new String[] { 
      "####################", 
      "#..................#", 
      "#.^^^.^^^.^^^.^^^..#", 
      "#.#e#,#f#,#h#.#g#..#", 
      "#..................#", 
      "#.^^^.^^^.^^^.^^^..#", 
      "#.#b#.#c#.#d#.#i#..#", 
      "#..................#", 
      "#.^^^.^^^..........#", 
      "#.#j#.###....,,....#", 
      "#..................#", 
      "#...............^^^#", 
      "#.....,,,.......#a##", 
      "#..................#", 
      "#..................#", 
      "#..^^^^......^^^...#", 
      "#..####......###...#", 
      "#..................#", 
      "#..................#", 
      "####################" };
  
  int[][] groundLayer = new int[20][20];
  
  int[][] decorLayer = new int[20][20];
  
  int[][] topLayer = new int[20][20];
  
  int[][] eventLayer = new int[20][20];
  
  // Facing 0 up, 1 right, 2 down, 3 left; one image per facing for every walk frame.
  int[][] playerFrames = new int[][] { { 0, 0, 0, 0 }, { 1, 1, 1, 1 }, { 2, 2, 2, 2 }, { 3, 3, 3, 3 } };
  
  MapData() {
    for (int row = 0; row < 20; row++) {
      for (int col = 0; col < 20; col++) {
        char cell = TOWN[row].charAt(col);
        this.eventLayer[row][col] = (cell == '.') ? 0 : ((cell == ',') ? 2 : ((cell < 'a') ? 1 : ('a' - 1 - cell)));
        // Ground 1 is street, 2 alley; decor 1 is wall, 2 door; top 1 is roof.
        this.groundLayer[row][col] = (cell == ',') ? 2 : 1;
        this.decorLayer[row][col] = (this.eventLayer[row][col] == 1) ? 1 : ((this.eventLayer[row][col] < 0) ? 2 : 0);
        this.topLayer[row][col] = (cell == '^') ? 1 : 0;
      } 
    } 
  }
}
