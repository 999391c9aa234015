stand-in stream: sports
