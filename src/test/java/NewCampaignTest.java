/*
 * Starts a campaign with no save and checks level 1: its intro opens at menuIndex -1, and play
 * begins with the hero standing at health 3 and a blocker present.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewCampaignTest {

  @Test
  public void playCampaignTellsTheStoryThenStartsLevelOne() throws Throwable {
    Host.inGame(NewCampaignTest.class, "newCampaign");
  }

  static void newCampaign() throws Exception {
    Host.toLevelOneIntro();
    assertEquals(1, cGame.currentLevel);
    assertEquals("the pulse first", -1, cGame.menuIndex);
    Host.startPlay();
    assertEquals(13, cGame.state);
    assertTrue(cGame.player.state == 0 || cGame.player.state == 1);
    assertEquals(3, cGame.player.health);
    assertTrue(cGame.specialObject != null);
  }
}
